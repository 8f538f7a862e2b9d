/*
 * Brackets the drawing of each armour piece with a shared static value. At the start it asks
 * HideArmor for the piece's alpha from the slot and the render state. At the end it resets
 * HideArmor.cur to -1, so later equipment draws are unfaded. The value is global, so this relies
 * on pieces being drawn one at a time, never nested.
 */
package com.fenrelix.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.fenrelix.client.HideArmor;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// per armor piece: a hidden piece is skipped, a faded one publishes its alpha for the equipment
// renderer (HideArmorFadeMixin) while it is drawn
@Mixin(HumanoidArmorLayer.class)
public abstract class HideArmorMixin {
    private static final String PIECE = "renderArmorPiece(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/entity/EquipmentSlot;ILnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V";

    @Inject(method = PIECE, at = @At("HEAD"), cancellable = true)
    private void noway$hide(PoseStack ps, SubmitNodeCollector out, ItemStack stack, EquipmentSlot slot, int light,
                            HumanoidRenderState state, CallbackInfo ci) {
        float a = HideArmor.alpha(slot, state);
        // 0 % draws nothing at all, rather than a fully transparent piece.
        if (a == 0f) {
            ci.cancel();
            return;
        }
        // This is set for every piece that gets drawn, fully visible ones included.
        // HideArmorFadeMixin reads it during the inner draw.
        HideArmor.cur = a;
    }

    @Inject(method = PIECE, at = @At("RETURN"))
    private void noway$done(PoseStack ps, SubmitNodeCollector out, ItemStack stack, EquipmentSlot slot, int light,
                            HumanoidRenderState state, CallbackInfo ci) {
        // RETURN does not fire when the head hook cancels, so a skipped piece leaves cur
        // untouched.
        HideArmor.cur = -1f;
    }
}
