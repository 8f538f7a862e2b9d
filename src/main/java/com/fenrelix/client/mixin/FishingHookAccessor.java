/*
 * Reads the fishing hook's private biting flag through a generated accessor.
 */
package com.fenrelix.client.mixin;

import net.minecraft.world.entity.projectile.FishingHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(FishingHook.class)
public interface FishingHookAccessor {
    @Accessor("biting") boolean noway$biting();
}
