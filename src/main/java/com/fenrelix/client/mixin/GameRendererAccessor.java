/*
 * Gives other code read access to the game renderer's private cross-frame resource pool through a
 * generated accessor.
 */
package com.fenrelix.client.mixin;

import com.mojang.blaze3d.resource.CrossFrameResourcePool;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes GameRenderer's CrossFrameResourcePool. */
@Mixin(GameRenderer.class)
public interface GameRendererAccessor {
    /**
     * Mixin generates this getter to return the private resourcePool field.
     */
    @Accessor("resourcePool")
    CrossFrameResourcePool noway$resourcePool();
}
