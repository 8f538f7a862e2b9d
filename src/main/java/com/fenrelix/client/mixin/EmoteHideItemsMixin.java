/*
 * For each held-item draw, decides whether the avatar is in an emote and cancels the draw if so.
 * Each kind of avatar state is checked against its own source.
 */
package com.fenrelix.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.fenrelix.client.Emotes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// hides held items while an avatar plays an emote; other armed entities pass through
@Mixin(ItemInHandLayer.class)
public abstract class EmoteHideItemsMixin {
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true, require = 0)
    private void noway$hideDuringEmote(ArmedEntityRenderState s, ItemStackRenderState item, ItemStack stack,
            HumanoidArm arm, PoseStack pose, SubmitNodeCollector out, int light, CallbackInfo ci) {
        if (!(s instanceof AvatarRenderState state)) return;
        Minecraft mc = Minecraft.getInstance();
        // With no local player there is no id to compare against, so items draw normally.
        if (mc.player == null) return;
        // The editor preview and the wheel states always count as emoting. Another player's avatar
        // asks the remote sample for its id, and the local player's own avatar uses
        // Emotes.active(). For example, a remote avatar with id 42 hides its items only when
        // sampleRemote(42) is true.
        boolean emote = state == Emotes.previewState || Emotes.isWheel(state)
            ? true
            : state.id != mc.player.getId() ? Emotes.sampleRemote(state.id) : Emotes.active();
        if (emote) ci.cancel();
    }
}
