/*
 * Adjusts the first-person burning overlay by rewriting two arguments in renderFire: the y of its
 * translate and the alpha passed to submitSprite. Both are read from LowFire each time the fire is
 * drawn.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.LowFire;

import net.minecraft.client.renderer.ScreenEffectRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Lowers the burning overlay and makes it more see-through. */
@Mixin(ScreenEffectRenderer.class)
public abstract class LowFireMixin {
    private static final String FIRE = "renderFire(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;)V";

    /**
     * The flames' height: at 100 % they stay where vanilla puts them, lower settings push them down
     * by up to half their size.
     */
    @ModifyArg(method = FIRE, index = 1,
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(FFF)V"))
    private static float noway$lower(float y) {
        // Example: a height of 0.6 lowers the flames by (1 - 0.6) × 0.5 = 0.2, and a height of 0
        // lowers them by the full 0.5.
        float h = LowFire.height();
        // -1 is the module being off: the vanilla height is kept.
        return h < 0f ? y : y - (1f - h) * 0.5f;
    }

    @ModifyArg(method = FIRE, index = 2,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ScreenEffectRenderer;submitSprite(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;F)V"))
    private static float noway$opacity(float alpha) {
        // The alpha is multiplied rather than replaced, so an opacity of 1 leaves vanilla's alpha
        // as it is.
        return alpha * LowFire.opacity();
    }
}
