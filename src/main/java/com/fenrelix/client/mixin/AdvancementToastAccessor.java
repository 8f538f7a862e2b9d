/*
 * Mixin accessor interface: casting an AdvancementToast to this type reads the toast's private
 * field with no reflection.
 */
package com.fenrelix.client.mixin;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.gui.components.toasts.AdvancementToast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the advancement backing a vanilla AdvancementToast. */
@Mixin(AdvancementToast.class)
public interface AdvancementToastAccessor {
    /**
     * Mixin generates this getter's body when the class loads; it returns the field as stored.
     */
    @Accessor("advancement") AdvancementHolder noway$advancement();
}
