package com.fenrelix.client.mixin;

import com.fenrelix.client.Perspective;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Adds the Perspective yaw/pitch offset to the rotation the camera takes from the entity, clamping
 * pitch to ±90.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {
    @ModifyArgs(method = "alignWithEntity(F)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setRotation(FF)V"))
    private void noway$perspective(Args args) {
        if (!Perspective.applies()) return;
        args.set(0, (float) args.get(0) + Perspective.yaw);
        // Yaw is left unwrapped; pitch is clamped after adding the offset, so the camera never
        // passes straight up or down.
        args.set(1, Math.max(-90f, Math.min(90f, (float) args.get(1) + Perspective.pitch)));
    }
}
