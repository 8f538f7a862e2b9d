package com.fenrelix.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.fenrelix.client.EmotePose;
import com.fenrelix.client.Emotes;
import com.fenrelix.client.SizeCobweb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// applies the emote whole-body pose and the size toggles after the avatar's own scaling
@Mixin(AvatarRenderer.class)
public abstract class EmoteScaleMixin {
    /**
     * Runs after vanilla's own scale, so these transforms multiply onto it.
     */
    @Inject(method = "scale(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;)V", at = @At("RETURN"))
    private void noway$emoteScale(AvatarRenderState state, PoseStack poseStack, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Remote avatars return inside this branch, so the local size toggles never apply to other
        // players.
        if (state.id != mc.player.getId()) {
            // remote emote: whole-body pose plus the synced toggles
            if (Emotes.sampleRemote(state.id) && !Emotes.remoteRaw) {
                EmotePose.scaleWhole(poseStack, Emotes.remotePose);
            }
            int f = Emotes.remoteToggles(state.id);
            // The flags are bits: 2 halves every axis and 1 squashes depth to 5%, so both together
            // give 0.5 by 0.5 by 0.025.
            if ((f & 2) != 0) poseStack.scale(0.5f, 0.5f, 0.5f); // synced tiny
            if ((f & 1) != 0) poseStack.scale(1f, 1f, 0.05f);    // synced flat
            return;
        }
        // Checked after the remote branch, so the preview state counts as local here.
        if (state == Emotes.previewState) {
            // editor preview: whole-body bend, no flatten
            if (Emotes.samplePreview() && !Emotes.previewRaw) EmotePose.scaleWhole(poseStack, Emotes.previewPose);
            return;
        }
        // wheel preview: show the hovered emote, without the toggle scales below
        if (Emotes.isWheel(state)) {
            if (Emotes.sampleWheel(state) && !Emotes.wheelRaw) EmotePose.scaleWhole(poseStack, Emotes.wheelPose);
            return;
        }
        if (Emotes.sample() && !Emotes.poseRaw) EmotePose.scaleWhole(poseStack, Emotes.pose); // whole-body bend
        // tiny + flat stack (combinable): tiny shrinks all three axes, flat squeezes depth
        if (Emotes.tiny()) { float t = Emotes.tinyScale(); poseStack.scale(t, t, t); }
        // Uniform scales multiply: tiny t with cobweb k gives t times k on each axis.
        if (SizeCobweb.active()) { float k = SizeCobweb.scale(); poseStack.scale(k, k, k); }
        // Flat touches only depth, and scales commute, so applying it last does not change the
        // result.
        if (Emotes.flat()) poseStack.scale(1f, 1f, Emotes.flatDepth());
    }
}
