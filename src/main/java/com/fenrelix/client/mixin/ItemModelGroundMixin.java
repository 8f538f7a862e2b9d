package com.fenrelix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.fenrelix.client.ItemModel;

import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Per-item bob and spin speed for dropped items, through the clock each of them reads. */
@Mixin(ItemEntityRenderer.class)
public abstract class ItemModelGroundMixin {
    private static final String SUBMIT = "submit(Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V";
    private static final String AGE = "Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;ageInTicks:F";

    /**
     * The first read of the age is the bob's clock.
     */
    @ModifyExpressionValue(method = SUBMIT, at = @At(value = "FIELD", target = AGE, ordinal = 0))
    private float noway$bobClock(float clock, ItemEntityRenderState state) {
        return ItemModel.bobTime(state, clock);
    }

    /**
     * The second read is the spin's clock; scaling the clock keeps each item's own start angle, and
     * 0 holds the item still at it.
     */
    @ModifyExpressionValue(method = SUBMIT, at = @At(value = "FIELD", target = AGE, ordinal = 1))
    private float noway$spinClock(float clock, ItemEntityRenderState state) {
        return clock * ItemModel.spin(state);
    }
}
