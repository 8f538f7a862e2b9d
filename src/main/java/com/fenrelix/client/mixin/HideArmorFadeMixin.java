/*
 * Works on the equipment layer draw that HideArmorMixin brackets. While HideArmor.cur holds a
 * fraction, it swaps the armour render type for the translucent one and scales the alpha byte of
 * the tint passed to the model submit. With cur at -1, both hooks return the vanilla values
 * unchanged.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.HideArmor;

import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;

// draws a faded armor piece (HideArmor.cur set by HideArmorMixin) translucent at its alpha
@Mixin(EquipmentLayerRenderer.class)
public abstract class HideArmorFadeMixin {
    /**
     * One shared method descriptor keeps both injections aimed at the same method.
     */
    private static final String LAYERS = "renderLayers(Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;II)V";

    /** The cutout type has no blending, so a faded piece needs the translucent one. */
    @Redirect(method = LAYERS, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/rendertype/RenderTypes;armorCutoutNoCull(Lnet/minecraft/resources/Identifier;)Lnet/minecraft/client/renderer/rendertype/RenderType;"))
    private RenderType noway$type(Identifier texture) {
        // The test is >= 0, the opposite of the -1 marker. Every piece HideArmorMixin lets
        // through, even at alpha 1, is drawn with the translucent type.
        return HideArmor.cur >= 0f ? RenderTypes.armorTranslucent(texture) : RenderTypes.armorCutoutNoCull(texture);
    }

    /** The tint's own alpha times the piece's, e.g. opaque white at 40 % gives 0x66FFFFFF. */
    @ModifyArg(method = LAYERS, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;IIII)V"),
            index = 6)
    private int noway$tint(int tint) {
        // index 6 is the submit call's tint argument.
        float a = HideArmor.cur;
        if (a < 0f) return tint;
        // >>> reads the alpha byte unsigned, so 0xFF counts as 255. Example: tint 0xFF808080 at
        // 0.25 gives round(63.75) = 64, so 0x40808080, with the RGB bits unchanged.
        return Math.round((tint >>> 24) * a) << 24 | (tint & 0xFFFFFF);
    }
}
