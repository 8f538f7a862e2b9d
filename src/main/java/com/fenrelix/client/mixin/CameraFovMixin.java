package com.fenrelix.client.mixin;

import com.fenrelix.client.Modules;
import com.fenrelix.client.VisualPack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Apply the FOV module's setting to the camera. Camera.calculateFov reads options.fov() directly, so
 * we scale its result: fov * desiredFov / optionFov. Then VisualPack adjusts it and the zoom factor
 * narrows it. The FOV setting is only applied when it and the option FOV are > 0.
 */
@Mixin(Camera.class)
public abstract class CameraFovMixin {
    @Inject(method = "calculateFov(F)F", at = @At("RETURN"), cancellable = true)
    private void noway$fov(float partialTick, CallbackInfoReturnable<Float> cir) {
        float fov = cir.getReturnValueF();
        float base = Minecraft.getInstance().options.fov().get();
        int desired = Modules.fov;
        // Scaling keeps any dynamic change in the vanilla result: 77 with option 70 and desired 90
        // gives 99.
        if (desired > 0 && base > 0) fov = fov * desired / base;
        fov = VisualPack.fov(fov, base);
        float zoom = Modules.zoomFactor();
        // Zoom only narrows the view: a factor of 4 turns 90 into 22.5, and factors of 1 or less
        // are ignored.
        if (zoom > 1f) fov /= zoom;
        cir.setReturnValue(fov);
    }
}
