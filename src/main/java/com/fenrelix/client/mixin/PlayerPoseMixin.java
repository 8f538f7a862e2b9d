/*
 * Runs after the player model sets up its own animation and overwrites limb angles using emote
 * state held in Emotes and AfkCinema. The head is first reset to visible and unscaled. After that,
 * at most one pose source is applied, in this order: a fixed lying pose when sleeping without a
 * bed, a sampled remote pose for any other player, then the preview, wheel or local emote for the
 * local player, and finally the AFK pose. Each branch returns, so later sources never stack on an
 * earlier one.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.AfkCinema;
import com.fenrelix.client.EmotePose;
import com.fenrelix.client.Emotes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Re-poses player models: a fixed pose when sleeping outside a bed, then remote, preview, wheel and
 *  local emotes, and finally the AFK cinema pose. */
@Mixin(PlayerModel.class)
public abstract class PlayerPoseMixin {
    /**
     * Injecting at RETURN lets vanilla compute its pose first, so anything set here wins for this
     * call.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V",
            at = @At("RETURN"))
    private void noway$emote(AvatarRenderState state, CallbackInfo ci) {
        PlayerModel pm = (PlayerModel) (Object) this;
        // Undo any head hiding/scaling left over from a previous frame.
        pm.head.visible = true;
        // The reset comes before every early return, so every path, including the one with no
        // local player, starts with a visible head at scale 1.
        pm.head.xScale = pm.head.yScale = pm.head.zScale = 1.0f;

        var p = Minecraft.getInstance().player;
        // Without a local player there is no id to compare against, so vanilla's pose stays.
        if (p == null) return;
        // A sleeping pose with no bed orientation means lying down outside a bed. The hat copies
        // the head angles so the overlay layer stays aligned with the head.
        if (state.pose == Pose.SLEEPING && state.bedOrientation == null) {
            pm.head.yRot = 0.55f; pm.head.xRot = 0.10f; pm.head.zRot = 0.12f;
            pm.hat.yRot = pm.head.yRot; pm.hat.xRot = pm.head.xRot; pm.hat.zRot = pm.head.zRot;
            pm.rightArm.xRot = 0.15f; pm.rightArm.yRot = 0.10f; pm.rightArm.zRot = 1.05f;
            pm.leftArm.xRot = -0.35f; pm.leftArm.yRot = -0.20f; pm.leftArm.zRot = -0.30f;
            pm.rightLeg.xRot = 0.05f; pm.rightLeg.yRot = 0.15f; pm.rightLeg.zRot = 0.16f;
            pm.leftLeg.xRot = -0.08f; pm.leftLeg.yRot = -0.10f; pm.leftLeg.zRot = -0.10f;
            return;
        }
        // Any entity other than the local player is posed only if Emotes has a remote sample for
        // its id. The remoteRaw flag chooses applyRaw over apply.
        if (state.id != p.getId()) {
            if (Emotes.sampleRemote(state.id)) {
                if (Emotes.remoteRaw) EmotePose.applyRaw(pm, Emotes.remotePose);
                else EmotePose.apply(pm, Emotes.remotePose);
            }
            return;
        }
        // This is an identity comparison: only the exact render-state object that Emotes
        // registered as the preview matches, even though it carries the local player's id.
        if (state == Emotes.previewState) {
            if (Emotes.samplePreview()) {
                if (Emotes.previewRaw) EmotePose.applyRaw(pm, Emotes.previewPose);
                else EmotePose.apply(pm, Emotes.previewPose);
            }
            return;
        }
        if (Emotes.isWheel(state)) {
            if (Emotes.sampleWheel(state)) {
                if (Emotes.wheelRaw) EmotePose.applyRaw(pm, Emotes.wheelPose);
                else EmotePose.apply(pm, Emotes.wheelPose);
            }
            return;
        }
        // In first person the head and hat are hidden after the emote is applied. The reset at the
        // top undoes this on the next call.
        if (Emotes.sample()) {
            if (Emotes.poseRaw) EmotePose.applyRaw(pm, Emotes.pose);
            else EmotePose.apply(pm, Emotes.pose);
            if (Minecraft.getInstance().options.getCameraType().isFirstPerson()) {
                pm.head.visible = false; pm.hat.visible = false;
            }
            return;
        }
        // This is the lowest priority. It runs only when no emote sampled, and a null result
        // leaves vanilla's pose untouched. The AFK pose always goes through apply, never applyRaw.
        float[] afkPose = AfkCinema.pose();
        if (afkPose != null) EmotePose.apply(pm, afkPose);
    }
}
