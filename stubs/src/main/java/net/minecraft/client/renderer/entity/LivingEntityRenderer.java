// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import org.joml.Quaternionf;

/** Renders a living entity through a posed model and its layers. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(M model, float shadowRadius) {
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        float body = entity.yBodyRotO + Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO) * partialTick;
        float head = entity.yHeadRotO + Mth.wrapDegrees(entity.yHeadRot - entity.yHeadRotO) * partialTick;
        state.bodyRot = body;
        state.yRot = Mth.wrapDegrees(head - body);
        state.xRot = entity.getViewXRot(partialTick);
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0.0F;
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
        state.isInvisibleToPlayer = state.isInvisible && entity.isInvisibleTo(Minecraft.getInstance().player);
        // Only sleeping or standing is copied here; the game copies the entity's actual pose, such
        // as crouching or swimming.
        state.pose = entity.isSleeping() ? Pose.SLEEPING : Pose.STANDING;
    }

    /** Named tags show for others (not the camera entity) while names are shown and the entity is seen. */
    @Override
    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        if (entity.isShiftKeyDown() && distanceToCameraSq >= 32.0 * 32.0) return false;
        Minecraft mc = Minecraft.getInstance();
        return Minecraft.renderNames() && entity != mc.getCameraEntity()
                && !entity.isInvisibleTo(mc.player) && !entity.isVehicle();
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.scale(state.scale, state.scale, state.scale);
        setupRotations(state, poseStack, state.bodyRot, state.scale);
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        scale(state, poseStack);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        model.setupAnim(state);
        // In this stub only the layers are submitted. The game also submits the body model itself,
        // with its texture and hurt overlay, before the layers.
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }

    /** Turns the model to face along the body rotation. */
    protected void setupRotations(S state, PoseStack poseStack, float bodyRot, float scale) {
        // This turns only by the body rotation. The game also tips dying entities onto their side,
        // lays sleepers along their bed and flips upside-down named ones.
        poseStack.mulPose(new Quaternionf().rotationY((180.0F - bodyRot) * Mth.DEG_TO_RAD));
    }

    /** Extra scaling of the model, after it has been turned upright. */
    protected void scale(S state, PoseStack poseStack) {
    }
}
