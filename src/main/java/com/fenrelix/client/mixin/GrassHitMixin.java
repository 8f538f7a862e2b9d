package com.fenrelix.client.mixin;

import com.fenrelix.client.Modules;

import net.minecraft.core.BlockPos;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hit entities through grass and other replaceable blocks without collision: when the vanilla ray stops
 * at such a block, the entity pick is repeated up to the first colliding block within interaction range.
 */
@Mixin(LocalPlayer.class)
public abstract class GrassHitMixin {

    @Inject(method = "raycastHitResult(FLnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/phys/HitResult;",
            at = @At("RETURN"), cancellable = true)
    private void noway$throughGrass(float pt, Entity cam, CallbackInfoReturnable<HitResult> cir) {
        // Only real block hits with the module on; misses and entity hits are returned untouched.
        if (!(cir.getReturnValue() instanceof BlockHitResult bh)
                || bh.getType() != HitResult.Type.BLOCK
                || !Modules.byId("grasshit").active()) return;

        LocalPlayer self = (LocalPlayer) (Object) this;
        Level level = self.level();
        BlockPos grass = bh.getBlockPos();
        BlockState state = level.getBlockState(grass);
        // Only replaceable blocks with no collision shape.
        if (!state.canBeReplaced() || !state.getCollisionShape(level, grass).isEmpty()) return;

        double range = self.entityInteractionRange();
        Vec3 eye = cam.getEyePosition(pt);
        Vec3 look = cam.getViewVector(pt);
        // The ray runs range blocks along the view from the camera eye.
        Vec3 end = eye.add(look.scale(range));
        // Stop the ray at the first colliding block; fluids are ignored.
        HitResult wall = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, cam));
        // On a MISS the full-range end is kept.
        if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();

        // The box covers the whole ray sweep, grown by one block so entities just beside the path
        // are still tested.
        AABB box = cam.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
        // The last argument caps the squared distance at eye-to-end, so nothing behind the wall is
        // picked.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(cam, eye, end, box,
                EntitySelector.CAN_BE_PICKED, eye.distanceToSqr(end));
        // Reach is checked again at the hit point, e.g. range 3 allows at most 9 squared.
        if (hit != null && hit.getLocation().distanceToSqr(eye) <= range * range) {
            cir.setReturnValue(hit);
        }
        // Without an entity in reach the vanilla block hit stays.
    }
}
