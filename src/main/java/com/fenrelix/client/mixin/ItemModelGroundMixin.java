/*
 * Reshapes how dropped items are drawn, one item at a time. Inside the renderer's submit pass,
 * ItemModel rewrites each read of the state's age, the bob constant, the model's bottom and the
 * model submission, always using the same render state. The two age reads are told apart only by
 * their order in submit: ordinal 0 is the bob and ordinal 1 is the spin. If those reads were
 * reordered, the two clocks would swap. The floor and the model scale both come from
 * ItemModel.size, so the lift stays matched to the scaled model.
 */
package com.fenrelix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.vertex.PoseStack;
import com.fenrelix.client.ItemModel;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-item size, bob height and bob and spin speed for dropped items: the models are scaled, the
 * bob's lift with them, and each clock is read through its own setting.
 */
@Mixin(ItemEntityRenderer.class)
public abstract class ItemModelGroundMixin {
    /**
     * Descriptor of the item entity renderer's submit method, which every injector here targets.
     */
    private static final String SUBMIT = "submit(Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V";
    /**
     * The submitModels call; the size scale is injected just before it, so the scaled pose applies
     * to every model of the stack.
     */
    private static final String MODELS = "Lnet/minecraft/client/renderer/entity/ItemEntityRenderer;submitModels(Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;)V";
    /**
     * The age field on the render state; both clocks match this read and differ only by ordinal.
     */
    private static final String AGE = "Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;ageInTicks:F";

    /**
     * The first read of the age is the bob's clock.
     */
    @ModifyExpressionValue(method = SUBMIT, at = @At(value = "FIELD", target = AGE, ordinal = 0))
    private float noway$bobClock(float clock, ItemEntityRenderState state) {
        // The raw age is handed over together with the state, and whatever bobTime returns
        // replaces the value submit would have read.
        return ItemModel.bobTime(state, clock);
    }

    /**
     * The second read is the spin's clock; scaling the clock keeps each item's own start angle, and
     * 0 holds the item still at it.
     */
    @ModifyExpressionValue(method = SUBMIT, at = @At(value = "FIELD", target = AGE, ordinal = 1))
    private float noway$spinClock(float clock, ItemEntityRenderState state) {
        // Example: with a spin of 0.5, a clock of 40 becomes 20, so the item has turned only as
        // far as vanilla's would have at age 20.
        return clock * ItemModel.spin(state);
    }

    /** Both 0.1s of the bob, its swing and its rise, scale with the bob height. */
    @ModifyExpressionValue(method = SUBMIT, at = @At(value = "CONSTANT", args = "floatValue=0.1F"))
    private float noway$bobHeight(float bob, ItemEntityRenderState state) {
        // Every 0.1F constant in submit matches this injector, so with a bob height of 2 both
        // become 0.2.
        return bob * ItemModel.bobHeight(state);
    }

    /** The model's bottom, which the lift keeps above the ground, scales with the model. */
    @ModifyExpressionValue(method = SUBMIT, at = @At(value = "FIELD", target = "Lnet/minecraft/world/phys/AABB;minY:D"))
    private double noway$floor(double minY, ItemEntityRenderState state) {
        // Example: a model bottom of -0.25 at size 2 reads as -0.5, which matches the bottom of
        // the model once it is scaled by 2.
        return minY * ItemModel.size(state);
    }

    /** The stack's models are drawn at the item's size. */
    @Inject(method = SUBMIT, at = @At(value = "INVOKE", target = MODELS))
    private void noway$size(ItemEntityRenderState state, PoseStack pose, SubmitNodeCollector collector,
                            CameraRenderState camera, CallbackInfo ci) {
        // The same size value as the floor read, so the scaled model and its lift agree; scaling
        // all three axes keeps the model's proportions.
        float s = ItemModel.size(state);
        pose.scale(s, s, s);
    }
}
