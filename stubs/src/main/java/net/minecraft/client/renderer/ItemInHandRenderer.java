// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;

/** Draws the first-person hands and held items. */
public class ItemInHandRenderer {
    public void renderHandsWithItems(float partialTick, PoseStack poseStack, SubmitNodeCollector collector,
            LocalPlayer player, int lightCoords) {
        poseStack.pushPose();
        // the hands themselves are not drawn here
        poseStack.popPose();
    }
}
