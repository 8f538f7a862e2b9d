/*
 * Lays dropped items down instead of floating them. During extraction, ItemPhysics.extract stores
 * a physics pose on the render state. During submit, the translate call that carries the bob and
 * the mulPose call that carries the spin are both wrapped. Each is replaced only when the state is
 * an ItemPhysics.State whose flag is set and whose model has a bounding box. Because both wrappers
 * test the same three conditions, a state either gets the lift and the lean together or keeps
 * vanilla's bob and spin together.
 */
package com.fenrelix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.fenrelix.client.ItemPhysics;

import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Item physics on dropped items: the pose is worked out as the render state is filled, and drawn by
 * putting the lift in place of the bob and the lean in place of the spin.
 */
@Mixin(ItemEntityRenderer.class)
public abstract class ItemPhysicsRenderMixin {
    private static final String EXTRACT = "extractRenderState(Lnet/minecraft/world/entity/item/ItemEntity;Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;F)V";
    private static final String SUBMIT = "submit(Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V";

    /**
     * TAIL, so the item's models are already in the state when the physics pose is set on it.
     */
    @Inject(method = EXTRACT, at = @At("TAIL"))
    private void noway$extract(ItemEntity entity, ItemEntityRenderState state, float partialTick, CallbackInfo ci) {
        // The entity and partial tick are only available here, because submit sees just the state,
        // so the pose has to be worked out now.
        ItemPhysics.extract(entity, state, partialTick);
    }

    /** The bob's lift becomes the lift that rests the leaning models on the ground. */
    @WrapOperation(method = SUBMIT,
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(FFF)V"))
    private void noway$lift(PoseStack pose, float x, float y, float z, Operation<Void> original,
                            ItemEntityRenderState state) {
        // The model's box is read before the check because the lift is computed from it.
        AABB box = state.item.getModelBoundingBox();
        // A state without a physics pose, or a model without extents, keeps the vanilla bob.
        if (state instanceof ItemPhysics.State s && s.noway$physics() && box != null) {
            // Vanilla's x, y and z are all dropped: x and z become 0, and y is the lift worked out
            // from the pose, the model's box and the stack count.
            original.call(pose, 0f, ItemPhysics.lift(s, box, state.count), 0f);
        } else {
            // The call goes through with vanilla's own arguments, so the bob is unchanged.
            original.call(pose, x, y, z);
        }
    }

    /** The spin becomes the lean. */
    @WrapOperation(method = SUBMIT,
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;mulPose(Lorg/joml/Quaternionf;)V"))
    private void noway$lean(PoseStack pose, Quaternionf spin, Operation<Void> original, ItemEntityRenderState state) {
        // Checked again here rather than remembered from the lift, so a state is always drawn
        // from its own flag.
        if (state instanceof ItemPhysics.State s && s.noway$physics() && state.item.getModelBoundingBox() != null) {
            // ItemPhysics.rotate applies the lean to the pose directly, and vanilla's spin
            // quaternion is discarded.
            ItemPhysics.rotate(pose, s);
        } else {
            original.call(pose, spin);
        }
    }
}
