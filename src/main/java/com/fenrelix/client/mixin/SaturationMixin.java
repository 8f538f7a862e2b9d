/*
 * Calls Saturation.apply twice per GameRenderer.render: once just after renderLevel with false,
 * and once at the method's end with true. Saturation uses the flag to decide which of the two
 * calls acts on the frame.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.Saturation;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs the saturation pass once a frame: after the world, or after the GUI when it should colour the HUD too. */
@Mixin(GameRenderer.class)
public abstract class SaturationMixin {
    private static final String RENDER = "render(Lnet/minecraft/client/DeltaTracker;Z)V";

    /**
     * shift AFTER places the call after renderLevel returns, so the world has been drawn by then.
     */
    @Inject(method = RENDER, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;renderLevel(Lnet/minecraft/client/DeltaTracker;)V",
            shift = At.Shift.AFTER))
    private void noway$afterWorld(DeltaTracker deltaTracker, boolean advanceGameTime, CallbackInfo ci) {
        Saturation.apply((GameRenderer) (Object) this, false);
    }

    @Inject(method = RENDER, at = @At("TAIL"))
    private void noway$afterGui(DeltaTracker deltaTracker, boolean advanceGameTime, CallbackInfo ci) {
        // true marks the late call, made once everything in render has been drawn.
        Saturation.apply((GameRenderer) (Object) this, true);
    }
}
