/*
 * Changes the pose stack during first-person item rendering, just before each hand's item is
 * submitted, so these transforms act on the item and not on the arm. The two position adjustments
 * come first and one combined uniform scale comes last. Scaling first would also shrink the
 * translations applied after it.
 */
package com.fenrelix.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.fenrelix.client.ItemModel;
import com.fenrelix.client.SideShield;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Moves and sizes the first-person held item: the item model's hand offset and size, and the side shield. */
@Mixin(ItemInHandRenderer.class)
public abstract class HeldItemPoseMixin {

    /**
     * Just before the item is submitted, so the arm's own placement is done and the offsets move
     * the item in hand space.
     */
    @Inject(method = "renderArmWithItem(Lnet/minecraft/client/player/AbstractClientPlayer;FLnet/minecraft/world/InteractionHand;Lnet/minecraft/world/item/ItemStack;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I)V"))
    private void noway$pose(AbstractClientPlayer player, float partialTick, InteractionHand hand, ItemStack stack,
                            PoseStack pose, SubmitNodeCollector collector, int light, CallbackInfo ci) {
        // moveHand runs before SideShield.move, so the shield's offset is applied in the space the
        // item model has already shifted.
        ItemModel.moveHand(pose, player, hand, stack);
        SideShield.move(pose, player, hand, stack);
        // Both sizes multiply; a shield the module shrinks can still be resized per item.
        float k = ItemModel.handSize(stack) * SideShield.scale(stack);
        // When k is exactly 1, the identity scale is skipped. For example, hand size 1.5 with
        // shield scale 0.5 gives 0.75 on all three axes.
        if (k != 1f) pose.scale(k, k, k);
    }
}
