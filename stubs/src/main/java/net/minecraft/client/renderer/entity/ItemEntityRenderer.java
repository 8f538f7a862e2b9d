// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Random;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;

/** Draws dropped items: the stack's models float up and down above the ground and turn slowly. */
public class ItemEntityRenderer extends EntityRenderer<ItemEntity, ItemEntityRenderState> {
    private final ItemModelResolver itemModelResolver;

    public ItemEntityRenderer(ItemModelResolver itemModelResolver) {
        this.itemModelResolver = itemModelResolver;
        this.shadowRadius = 0.15F;
    }

    @Override
    public ItemEntityRenderState createRenderState() {
        return new ItemEntityRenderState();
    }

    @Override
    public void extractRenderState(ItemEntity entity, ItemEntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bobOffset = entity.bobOffs;
        ItemStack stack = entity.getItem();
        itemModelResolver.updateForTopItem(state.item, stack, ItemDisplayContext.GROUND, entity.level(), null, entity.getId());
        state.count = renderedAmount(stack.getCount());
        state.seed = entity.getId();
    }

    /** How many models a stack of this size shows. */
    private static int renderedAmount(int count) {
        return count > 48 ? 5 : count > 32 ? 4 : count > 16 ? 3 : count > 1 ? 2 : 1;
    }

    @Override
    public void submit(ItemEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!state.item.isEmpty()) {
            poseStack.pushPose();
            AABB box = state.item.getModelBoundingBox();
            float floor = box == null ? 0.0F : -(float) box.minY;
            // the bob: up to 0.2 above the lowest point, which keeps the model's bottom 1/16 over the ground
            float bob = Mth.sin(state.ageInTicks / 10.0F + state.bobOffset) * 0.1F + 0.1F;
            poseStack.translate(0.0F, bob + floor + 0.0625F, 0.0F);
            // the spin: one turn about every six seconds
            poseStack.mulPose(new Quaternionf().rotationY(state.ageInTicks / 20.0F + state.bobOffset));
            submitModels(state, poseStack, collector);
            poseStack.popPose();
        }
        super.submit(state, poseStack, collector, camera);
    }

    /** The stack's models: the first in the middle, the others a little apart, at the same spots every frame. */
    private static void submitModels(ItemEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        Random random = new Random(state.seed);
        for (int i = 0; i < state.count; i++) {
            poseStack.pushPose();
            // The game lays extra copies of flat items one behind another in depth and spreads
            // them less sideways; here every item is scattered in all three axes, as 3D items are.
            if (i > 0) {
                poseStack.translate((random.nextFloat() * 2.0F - 1.0F) * 0.15F, (random.nextFloat() * 2.0F - 1.0F) * 0.15F,
                        (random.nextFloat() * 2.0F - 1.0F) * 0.15F);
            }
            state.item.submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
            poseStack.popPose();
        }
    }
}
