// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;

/** Renders players (and other avatars) with the player model. */
public class AvatarRenderer extends LivingEntityRenderer<Avatar, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(boolean slim) {
        super(new PlayerModel(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64)
                .bakeRoot(), slim), 0.5F);
        addLayer(new HumanoidArmorLayer<>(this, new PlayerModel(LayerDefinition.create(
                PlayerModel.createMesh(new CubeDeformation(1.0F), false), 64, 32).bakeRoot(), false),
                new EquipmentLayerRenderer()));
        addLayer(new ItemInHandLayer<>(this));
        // The game adds more layers as well, for ears, worn heads, wings, shoulder parrots, stuck
        // arrows and bee stingers.
        addLayer(new CapeLayer(this));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(Avatar entity, AvatarRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.id = entity.getId();
        state.isSpectator = entity.isSpectator();
        state.isCrouching = entity.isShiftKeyDown();
        state.isFallFlying = entity.isFallFlying();
        state.isPassenger = entity.isPassenger();
        state.isUsingItem = entity.isUsingItem();
        // Hand items are never resolved here, so both hand render states stay empty and
        // ItemInHandLayer draws nothing; the game fills them from the held items.
        state.mainArm = entity.getMainArm();
        state.headEquipment = entity.getItemBySlot(EquipmentSlot.HEAD).copy();
        state.chestEquipment = entity.getItemBySlot(EquipmentSlot.CHEST).copy();
        state.legsEquipment = entity.getItemBySlot(EquipmentSlot.LEGS).copy();
        state.feetEquipment = entity.getItemBySlot(EquipmentSlot.FEET).copy();
        if (entity instanceof AbstractClientPlayer player) {
            state.skin = player.getSkin();
            // The game also hides the cape when the player has turned off the cape model part.
            state.showCape = state.skin != null && state.skin.cape() != null;
        }
    }

    /** The score line (if any) at the attachment, the name above it; both raised past extra ears. */
    @Override
    protected void submitNameTag(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera) {
        int offsetY = state.showExtraEars ? -10 : 0;
        poseStack.pushPose();
        if (state.scoreText != null) {
            collector.submitNameTag(poseStack, state.nameTagAttachment, offsetY, state.scoreText, !state.isDiscrete,
                    state.lightCoords, state.distanceToCameraSq, camera);
            // one line of text (9 units, 1.15 line height) at 0.025 blocks a unit
            poseStack.translate(0.0F, 9.0F * 1.15F * 0.025F, 0.0F);
        }
        collector.submitNameTag(poseStack, state.nameTagAttachment, offsetY, state.nameTag, !state.isDiscrete,
                state.lightCoords, state.distanceToCameraSq, camera);
        poseStack.popPose();
    }

    /** Players are drawn at 15/16 of the model size. */
    @Override
    protected void scale(AvatarRenderState state, PoseStack poseStack) {
        poseStack.scale(0.9375F, 0.9375F, 0.9375F);
    }
}
