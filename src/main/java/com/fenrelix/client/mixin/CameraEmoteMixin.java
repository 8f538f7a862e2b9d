package com.fenrelix.client.mixin;

import com.fenrelix.client.Emotes;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Emote camera: after update(), applies the sampled emote pose to the camera rotation and view
 * vectors, and shifts the camera position vertically.
 */
@Mixin(Camera.class)
public abstract class CameraEmoteMixin {

    @Shadow private Quaternionf rotation;
    @Shadow private Vector3f forwards;
    @Shadow private Vector3f up;
    @Shadow private Vector3f left;
    @Shadow private int matrixPropertiesDirty;
    @Shadow private boolean detached;
    @Shadow private Vec3 position;

    @Shadow protected abstract void setPosition(Vec3 pos);

    @Inject(method = "update(Lnet/minecraft/client/DeltaTracker;)V", at = @At(value = "RETURN"))
    private void noway$emote(DeltaTracker deltaTracker, CallbackInfo ci) {
        // Skipped in third person and while walking; sample() is only called once both of those
        // checks pass, and a false result also skips.
        if (detached || Emotes.walking() || !Emotes.sample()) return; // first person only
        float[] p = Emotes.pose;
        float pitch, roll, dDisp;
        if (Emotes.poseRaw) {
            // Raw poses give pitch, roll and vertical offset directly; dividing by 16 converts
            // model units to blocks.
            pitch = p[3]; roll = -p[5]; dDisp = -p[1] / 16f;
        } else {
            float xRot = p[8], z = p[10], zRot = p[11], xRot2 = p[13], yRot = p[14], y = p[15], pw = p[17];
            pitch = 0f; roll = xRot2 - z * 0.6f; dDisp = y / 16f;
            // With pw above 0.5, zRot adds to roll, and a tilt beyond 2 radians drops the camera
            // by a fixed 0.9 blocks.
            if (pw > 0.5f) { roll += zRot; if (Math.abs(zRot) > 2f) dDisp = -0.9f; }
            else pitch = zRot * 0.85f + xRot * 0.8f;
            if (Math.abs(yRot) > 0.001f) rotation.rotateLocalY(-yRot);
        }
        // apply the pose to the rotation and re-derive the view vectors
        rotation.rotateX(pitch);
        rotation.rotateZ(roll);
        rotation.transform(0f, 0f, -1f, forwards);
        rotation.transform(0f, 1f, 0f, up);
        rotation.transform(-1f, 0f, 0f, left);
        // All bits set marks every cached matrix property stale, so it is recomputed from the
        // modified rotation.
        matrixPropertiesDirty = -1;
        // camera position only — does not move the player
        if (Math.abs(dDisp) > 0.001f) setPosition(position.add(0.0, dDisp, 0.0));
    }
}
