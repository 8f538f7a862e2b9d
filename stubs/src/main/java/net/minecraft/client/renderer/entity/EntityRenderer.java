// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Turns an entity into the render state drawn for it, and submits that state. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /** Copies what is drawn out of the entity. */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.xOld + (entity.getX() - entity.xOld) * partialTick;
        state.y = entity.yOld + (entity.getY() - entity.yOld) * partialTick;
        state.z = entity.zOld + (entity.getZ() - entity.zOld) * partialTick;
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.isInvisible = entity.isInvisible();
        state.isDiscrete = entity.isShiftKeyDown();
        state.displayFireAnimation = entity.isOnFire();
        state.shadowRadius = shadowRadius;
        // Light is never read from the world here, so lightCoords keeps the full-bright default of
        // EntityRenderState; the game extracts the packed light at the entity's position.
        state.distanceToCameraSq = distanceToCameraSq(entity);
        state.nameTag = shouldShowName(entity, state.distanceToCameraSq) ? entity.getName() : null;
        state.nameTagAttachment = state.nameTag != null ? new Vec3(0.0, entity.getBbHeight() + 0.5, 0.0) : null;
    }

    private static double distanceToCameraSq(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.gameRenderer == null) return 0.0;
        return entity.distanceToSqr(mc.gameRenderer.getMainCamera().position());
    }

    /** Whether the name tag is shown; plain entities show none. */
    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        // The game's base renderer shows the tag when the entity has a visible custom name; this
        // stub never shows one.
        return false;
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag != null) submitNameTag(state, poseStack, collector, camera);
    }

    protected void submitNameTag(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        collector.submitNameTag(poseStack, state.nameTagAttachment, 0, state.nameTag, !state.isDiscrete,
                state.lightCoords, state.distanceToCameraSq, camera);
    }
}
