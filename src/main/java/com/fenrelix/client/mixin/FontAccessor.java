/*
 * Exposes the font's private provider field through a generated accessor.
 */
package com.fenrelix.client.mixin;

import net.minecraft.client.gui.Font;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Font.class)
public interface FontAccessor {
    @Accessor("provider")
    Font.Provider noway$provider();
}
