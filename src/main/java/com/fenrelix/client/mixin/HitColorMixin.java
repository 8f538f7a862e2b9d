/*
 * Hands the dynamic texture of each newly constructed overlay texture to HitColor, so that
 * HitColor can reach a texture the overlay keeps private.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.HitColor;

import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Registers every newly created overlay texture with {@link HitColor}. */
@Mixin(OverlayTexture.class)
public abstract class HitColorMixin {

    @Shadow @Final private DynamicTexture texture;

    /**
     * Injected at RETURN of the no-argument constructor, so the final texture field is already
     * assigned when it is read.
     */
    @Inject(method = "<init>()V", at = @At("RETURN"))
    private void noway$made(CallbackInfo ci) {
        HitColor.register(texture);
    }
}
