/*
 * Hands each player name tag to NametagFxDraw before vanilla draws it. When NametagFxDraw reports
 * that it drew the tag, submitNameTag is cancelled at its head so nothing is drawn twice;
 * otherwise vanilla runs unchanged.
 */
package com.fenrelix.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.fenrelix.client.NametagFxDraw;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// player name tags with a name effect are drawn glyph by glyph; the rest stay vanilla
@Mixin(AvatarRenderer.class)
public abstract class NametagFxMixin {
    /**
     * NametagFxDraw draws both the score line and the name when it takes the tag, so vanilla's
     * whole tag is skipped then; it returns false before touching anything otherwise.
     */
    @Inject(method = "submitNameTag(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("HEAD"), cancellable = true)
    private void noway$nameFx(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                              CameraRenderState camera, CallbackInfo ci) {
        // The draw receives the same state, pose stack, collector and camera that vanilla
        // received, so the custom tag is placed in the same space vanilla's tag would be.
        if (NametagFxDraw.submit(state, poseStack, collector, camera)) ci.cancel();
    }
}
