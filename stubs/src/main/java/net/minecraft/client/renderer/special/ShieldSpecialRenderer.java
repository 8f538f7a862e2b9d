// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** The shield: a plate and its handle, drawn with the shield texture. */
public class ShieldSpecialRenderer implements SpecialModelRenderer<ItemStack> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/shield/shield_base_nopattern.png");

    private final ModelPart plate;
    private final ModelPart handle;

    public ShieldSpecialRenderer() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("plate",
                CubeListBuilder.create().texOffs(0, 0).addBox(-6.0F, -11.0F, -2.0F, 12.0F, 22.0F, 1.0F, CubeDeformation.NONE), PartPose.ZERO);
        mesh.getRoot().addOrReplaceChild("handle",
                CubeListBuilder.create().texOffs(26, 0).addBox(-1.0F, -3.0F, -1.0F, 2.0F, 6.0F, 6.0F, CubeDeformation.NONE), PartPose.ZERO);
        ModelPart root = LayerDefinition.create(mesh, 64, 64).bakeRoot();
        this.plate = root.getChild("plate");
        this.handle = root.getChild("handle");
    }

    @Override
    public void submit(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
            SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
        poseStack.pushPose();
        poseStack.scale(1.0F, -1.0F, -1.0F);
        // Always the plain base texture with no glint, and the outline colour is ignored; the
        // game's shield also draws banner patterns and enchantment glint from the stack.
        collector.submitModelPart(plate, poseStack, RenderTypes.entitySolid(TEXTURE), lightCoords, overlayCoords, -1);
        collector.submitModelPart(handle, poseStack, RenderTypes.entitySolid(TEXTURE), lightCoords, overlayCoords, -1);
        poseStack.popPose();
    }

    @Override
    public ItemStack extractArgument(ItemStack stack) {
        return stack;
    }
}
