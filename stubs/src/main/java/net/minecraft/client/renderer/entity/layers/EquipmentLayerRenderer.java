// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Draws an equipped item on a model, with the equipment texture named after the item. */
public class EquipmentLayerRenderer {
    public <S> void renderLayers(EquipmentSlot slot, ItemStack stack, Model<? super S> model, S state,
            PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int outlineColor) {
        // The game takes the texture from the item's equipment asset and adds dye, trims and
        // glint; here the item's own id names the texture.
        Identifier item = stack.getItem().builtInRegistryHolder().key().identifier();
        Identifier texture = Identifier.fromNamespaceAndPath(item.getNamespace(), "textures/entity/equipment/"
                + (slot == EquipmentSlot.LEGS ? "humanoid_leggings/" : "humanoid/") + item.getPath() + ".png");
        collector.submitModel(model, state, poseStack, RenderTypes.armorCutoutNoCull(texture), lightCoords,
                OverlayTexture.NO_OVERLAY, -1, outlineColor);
    }
}
