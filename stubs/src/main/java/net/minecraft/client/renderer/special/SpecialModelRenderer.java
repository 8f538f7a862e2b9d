// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Draws an item's model in code instead of from baked quads; T is what it needs from the stack. */
public interface SpecialModelRenderer<T> {
    void submit(T argument, ItemDisplayContext displayContext, PoseStack poseStack, SubmitNodeCollector collector,
            int lightCoords, int overlayCoords, int outlineColor);

    T extractArgument(ItemStack stack);
}
