/*
 * After the camera has followed its entity for this frame, this overrides its position, rotation
 * and third-person flag with a shot from one of three sources, in a fixed priority. The respawn
 * cinematic and the AFK film are given the vanilla pose and return null when they have no shot.
 * The free camera is a static flag with its own stored angles and an interpolated position.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.AfkCinema;
import com.fenrelix.client.CinematicRespawn;
import com.fenrelix.client.FreeCam;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Takes the camera over for the free camera, the respawn cinematic and the AFK film: each gets the
 * vanilla view and returns where the camera sits and where it looks.
 */
@Mixin(Camera.class)
public abstract class CameraShotMixin {

    /**
     * These shadowed fields let the hook read the final vanilla pose and set the detached flag
     * directly.
     */
    @Shadow private boolean detached;
    @Shadow private Vec3 position;
    @Shadow private float yRot;
    @Shadow private float xRot;

    @Shadow protected abstract void setRotation(float yRot, float xRot);

    @Shadow protected abstract void setPosition(Vec3 pos);

    /**
     * TAIL, so the vanilla position and rotation (with the perspective offset) are final and can be
     * handed on. The free camera wins, then the respawn cinematic, then the AFK film.
     */
    @Inject(method = "alignWithEntity(F)V", at = @At("TAIL"))
    private void noway$shot(float partialTick, CallbackInfo ci) {
        if (FreeCam.active) {
            // The free camera is always seen from outside the body.
            detached = true;
            setRotation(FreeCam.yaw, FreeCam.pitch);
            // The partial tick is passed so the free camera moves smoothly between ticks.
            setPosition(FreeCam.pos(partialTick));
            return;
        }
        // {x, y, z, yaw, pitch, detached}
        double[] shot = CinematicRespawn.camera(position, yRot, xRot);
        if (shot != null) {
            // The respawn shot carries its own flag in slot 5. Any non-zero value means detached.
            detached = shot[5] != 0;
        } else {
            // {x, y, z, yaw, pitch, fov}; the film always looks at the player from outside.
            shot = AfkCinema.camera(position, yRot, xRot);
            // With no film shot either, the vanilla camera is left exactly as it was computed.
            if (shot == null) return;
            detached = true;
        }
        // Both arrays share their first five slots, so this one path applies either shot. The
        // film's sixth slot, fov, is not used here.
        setRotation((float) shot[3], (float) shot[4]);
        setPosition(new Vec3(shot[0], shot[1], shot[2]));
    }
}
