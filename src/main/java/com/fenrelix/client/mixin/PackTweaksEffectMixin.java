/*
 * Applies two tweaks to ScreenEffectRenderer. renderWater is skipped entirely while
 * PackNC.clearWater is on. The scale call in the item activation animation is wrapped, so the
 * popped item's size is multiplied by PackNC.totemScale.
 */
package com.fenrelix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.fenrelix.client.PackNC;

import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Pack tweaks on the view overlays: a clear view under water and a smaller totem pop. */
@Mixin(ScreenEffectRenderer.class)
public abstract class PackTweaksEffectMixin {

    /** Cancelled at HEAD, so no water is drawn over the view at all. */
    @Inject(method = "renderWater(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;)V",
            at = @At("HEAD"), cancellable = true)
    private static void noway$clearWater(PoseStack pose, SubmitNodeCollector collector, CallbackInfo ci) {
        // With the setting off, the method runs as vanilla.
        if (PackNC.clearWater()) ci.cancel();
    }

    /** The popped item's size is scaled on all three axes, so its mirroring stays. */
    @WrapOperation(method = "renderItemActivationAnimation(Lcom/mojang/blaze3d/vertex/PoseStack;FLnet/minecraft/client/renderer/SubmitNodeCollector;)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;scale(FFF)V"))
    private void noway$totem(PoseStack pose, float x, float y, float z, Operation<Void> original) {
        // The scale is read on every call, so a changed setting shows on the next frame of the
        // pop.
        float k = PackNC.totemScale();
        // Example: arguments (2, 2, -2) with k = 0.5 become (1, 1, -1), keeping each sign; k = 1
        // leaves vanilla's values as they are.
        original.call(pose, x * k, y * k, z * k);
    }
}
