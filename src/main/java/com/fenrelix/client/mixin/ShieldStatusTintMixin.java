/*
 * Replaces the tint argument of each shield model-part submit with ShieldStatus.cur whenever that
 * value is non-zero. ShieldStatus.cur is set by the enclosing layer's submit.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.ShieldStatus;

import net.minecraft.client.renderer.special.ShieldSpecialRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

// the shield's parts take the tint of the layer being submitted (ShieldStatus.cur), if it has one
@Mixin(ShieldSpecialRenderer.class)
public abstract class ShieldStatusTintMixin {
    @ModifyArg(method = "submit(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModelPart(Lnet/minecraft/client/model/geom/ModelPart;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;III)V"),
            index = 5)
    private int noway$tint(int tint) {
        // 0 means no layer tint, so vanilla's own tint argument is kept; any other value replaces
        // it completely.
        return ShieldStatus.cur != 0 ? ShieldStatus.cur : tint;
    }
}
