// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerCapeModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** Draws the skin's cape on the player's back. */
public class CapeLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private final HumanoidModel<AvatarRenderState> model;

    public CapeLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
        this.model = new PlayerCapeModel(PlayerCapeModel.createCapeLayer().bakeRoot());
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, AvatarRenderState state,
            float yRot, float xRot) {
        // In the game, a chest item with wings also hides the cape; this stub draws the cape
        // regardless.
        if (state.isInvisible || !state.showCape || state.skin == null || state.skin.cape() == null) return;
        collector.submitModel(model, state, poseStack, RenderTypes.entitySolid(state.skin.cape().texturePath()),
                lightCoords, OverlayTexture.NO_OVERLAY, -1, state.outlineColor);
    }
}
