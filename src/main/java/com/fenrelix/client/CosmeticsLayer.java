package com.fenrelix.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the client-side cosmetic style (hat, back, pet, aura, trail) on
 * players.
 */
public final class CosmeticsLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /**
     * Scales model pixel units to blocks.
     */
    private static final float PX = 1f / 16f;

    public CosmeticsLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack ps, SubmitNodeCollector out, int light, AvatarRenderState state, float yRot, float xRot) {
        // Only render states carrying a cosmetic style are handled.
        if (!(state instanceof Cosmetics.Styled styled)) return;
        // players shown in the emote wheel get no cosmetics here
        if (Emotes.isWheel(state)) return;
        // wardrobe live preview wins over the real equipped look
        OutStyle s = styled.noway$cos();
        // Compared by reference: only the exact preview state takes the wardrobe style.
        if (state == Emotes.previewState && Wardrobe.previewStyle != null) s = Wardrobe.previewStyle;
        if (s == null || state.isInvisible || state.isSpectator) return;
        if (!Cosmetics.ready()) return;

        // One rig per cosmetic id, updated before any geometry from it is submitted.
        Cosmetics.Rig rig = Cosmetics.rig(styled.noway$cosId());
        rig.frame(s, state, light);
        PlayerModel m = getParentModel();

        if (!"none".equals(s.hat)) {
            ps.pushPose();
            m.head.translateAndRotate(ps);
            ps.scale(PX, PX, PX);
            out.submitCustomGeometry(ps, "halo".equals(s.hat) ? Cosmetics.glow() : Cosmetics.lit(), rig.hat);
            ps.popPose();
        }
        boolean textured = WingsCosmetic.is(s.back);
        // Textured wings draw even while fall flying.
        if (!"none".equals(s.back) && (textured || !state.isFallFlying)) { // untextured backs hide while fall flying
            ps.pushPose();
            m.body.translateAndRotate(ps);
            ps.scale(PX, PX, PX);
            if (textured) WingsCosmetic.submit(ps, out, s.back, styled.noway$cosId(), state, light);
            else out.submitCustomGeometry(ps, "wings_angel".equals(s.back) ? Cosmetics.glow() : Cosmetics.lit(), rig.back);
            ps.popPose();
        }
        if (!"none".equals(s.pet)) {
            // Pet and aura use the parent pose, not a body part's transform.
            ps.pushPose();
            ps.scale(PX, PX, PX);
            BatSwarm.submit(ps, out, s.pet, styled.noway$cosId(), state, light);
            ps.popPose();
        }
        if (!"none".equals(s.aura)) {
            ps.pushPose();
            ps.scale(PX, PX, PX);
            out.submitCustomGeometry(ps, Cosmetics.glow(), rig.aura);
            ps.popPose();
        }
        // Trails need recorded points and are skipped in the wardrobe preview and off-world poses
        // such as the paperdoll.
        if (!"none".equals(s.trail) && rig.count > 0 && state != Emotes.previewState && inWorld(ps, state)) {
            // Trail points live at state.x (world space). The parent pose is
            // body-local and not valid here, so the trail gets its own pose,
            // translated relative to the camera, and the outer stack is left
            // untouched.
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().position();
            rig.origin(state.x, state.y, state.z);
            PoseStack.Pose pose = rig.tpose.last();
            // Reset each frame so no earlier translation builds up.
            pose.setIdentity();
            pose.translate((float) (state.x - cam.x), (float) (state.y - cam.y), (float) (state.z - cam.z));
            out.submitCustomGeometry(rig.tpose, Cosmetics.glow(), rig.trail);
        }
    }

    /** True when the pose carries the in-world player scale (0.9375 times the
     *  state scale); the inventory paperdoll has a different scale, so the
     *  trail is only drawn in-world. */
    private static boolean inWorld(PoseStack ps, AvatarRenderState state) {
        org.joml.Matrix4f m = ps.last().pose();
        // Length of the matrix's first row, i.e. its x-axis scale factor.
        float sx = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02());
        // 0.9375 is 15/16. A tolerance of 0.08 absorbs float error while still rejecting other
        // scales.
        return Math.abs(sx - 0.9375f * state.scale) < 0.08f;
    }
}
