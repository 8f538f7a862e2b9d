// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws the first-person hands and held items. */
public class ItemInHandRenderer {
    public void renderHandsWithItems(float partialTick, PoseStack poseStack, SubmitNodeCollector collector,
            LocalPlayer player, int lightCoords) {
        poseStack.pushPose();
        // the bare arms are not drawn here, only the held items are placed
        renderArmWithItem(player, partialTick, InteractionHand.MAIN_HAND, player.getMainHandItem(), poseStack, collector,
                lightCoords);
        renderArmWithItem(player, partialTick, InteractionHand.OFF_HAND, player.getOffhandItem(), poseStack, collector,
                lightCoords);
        poseStack.popPose();
    }

    /** One hand's item, held out in front of the view on that hand's side. */
    private void renderArmWithItem(AbstractClientPlayer player, float partialTick, InteractionHand hand, ItemStack stack,
            PoseStack poseStack, SubmitNodeCollector collector, int lightCoords) {
        if (stack.isEmpty()) return;
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        boolean right = arm == HumanoidArm.RIGHT;
        poseStack.pushPose();
        // A fixed offset in this stub, unlike the game, which also applies the swing and equip
        // animations.
        poseStack.translate((right ? 1 : -1) * 0.56F, -0.52F, -0.72F);
        renderItem(player, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                poseStack, collector, lightCoords);
        poseStack.popPose();
    }

    /** Submits the item's models in the current pose; the models are not drawn here. */
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
            SubmitNodeCollector collector, int lightCoords) {
    }
}
