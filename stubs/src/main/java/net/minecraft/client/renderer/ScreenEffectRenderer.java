// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

/**
 * What covers the view from up close: the flames while burning, the water while in water, and the
 * item shown large when a totem pops. The sprites and models themselves are not drawn here.
 */
public class ScreenEffectRenderer {
    private static final int ITEM_ACTIVATION_TICKS = 40;

    private int itemActivationTicks;

    public ScreenEffectRenderer(Minecraft minecraft) {
    }

    /** Two flames, one at each side of the view, turned a little toward the middle. */
    private static void renderFire(PoseStack poseStack, SubmitNodeCollector collector) {
        for (int side = -1; side <= 1; side += 2) {
            poseStack.pushPose();
            poseStack.translate(-side * 0.24F, -0.3F, 0.0F);
            poseStack.mulPose(new Quaternionf().rotationY(side * 10.0F * Mth.DEG_TO_RAD));
            submitSprite(poseStack, collector, 0.9F);
            poseStack.popPose();
        }
    }

    /** The water over the whole view. */
    private static void renderWater(PoseStack poseStack, SubmitNodeCollector collector) {
        submitSprite(poseStack, collector, 0.1F);
    }

    /** A unit square facing the view, at the given opacity. */
    private static void submitSprite(PoseStack poseStack, SubmitNodeCollector collector, float alpha) {
    }

    /** The popped item grows and shrinks again over its two seconds. */
    private void renderItemActivationAnimation(PoseStack poseStack, float partialTick, SubmitNodeCollector collector) {
        float t = (ITEM_ACTIVATION_TICKS - itemActivationTicks + partialTick) / ITEM_ACTIVATION_TICKS;
        float size = 50.0F + 175.0F * Mth.sin(t * (float) Math.PI);
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.0F, -50.0F);
        poseStack.scale(size, -size, size);
        poseStack.popPose();
    }
}
