// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

/** Renders players (and other avatars) with the player model. */
public class AvatarRenderer extends LivingEntityRenderer<Avatar, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(boolean slim) {
        super(new PlayerModel(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim), 64, 64)
                .bakeRoot(), slim), 0.5F);
        addLayer(new ItemInHandLayer<>(this));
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
        state.mainArm = entity.getMainArm();
        if (entity instanceof AbstractClientPlayer player) {
            state.skin = player.getSkin();
            state.showCape = state.skin != null && state.skin.cape() != null;
        }
    }

    /** Players are drawn at 15/16 of the model size. */
    @Override
    protected void scale(AvatarRenderState state, PoseStack poseStack) {
        poseStack.scale(0.9375F, 0.9375F, 0.9375F);
    }
}
