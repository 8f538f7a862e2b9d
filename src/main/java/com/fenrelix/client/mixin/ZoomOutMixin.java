/*
 * Increases the distance argument of the third-person camera's max-zoom call by ZoomOut's extra
 * amount, leaving vanilla's collision handling in charge of the final distance.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.ZoomOut;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Pushes the third-person camera farther back by Zoom Out's eased offset. */
@Mixin(Camera.class)
public abstract class ZoomOutMixin {

    /**
     * The extra distance goes in before the wall check, so walls still pull the camera in.
     */
    @ModifyArg(method = "alignWithEntity(F)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"))
    private float noway$farther(float distance) {
        // Added, not replaced: with vanilla at 4 and an extra of 2 the check starts at 6, and an
        // extra of 0 keeps vanilla.
        return distance + ZoomOut.extra();
    }
}
