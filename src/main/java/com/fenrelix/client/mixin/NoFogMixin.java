/*
 * After FogRenderer.setupFog returns, passes the resulting FogData and the camera to NoFog.apply,
 * which may change the fog before the frame uses it. Vanilla's fog setup always runs in full
 * first.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.NoFog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FogRenderer.class, priority = 900)
public abstract class NoFogMixin {
    @Inject(method = "setupFog", at = @At("RETURN"))
    private void noway$nofog(Camera camera, int renderDistance, DeltaTracker deltaTracker,
                             float darkenWorldAmount, ClientLevel level, CallbackInfoReturnable<?> cir) {
        // The return type is a wildcard here, so the pattern match guards against a null result or
        // a different type before the cast.
        if (cir.getReturnValue() instanceof FogData data) NoFog.apply(camera, data);
    }
}
