/*
 * Intercepts the cape layer's single model submit and hands it to WavyCapes when the render state
 * is an avatar, the model is humanoid and WavyCapes says the avatar is active; every other case
 * gets vanilla's submit with its original arguments. The light value and render type pass through,
 * so the wavy cape is lit and textured like the vanilla one.
 */
package com.fenrelix.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.fenrelix.client.WavyCapes;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// the cape layer's model submit becomes the wavy cape while that module is on and the avatar near
@Mixin(CapeLayer.class)
public abstract class WavyCapesMixin {
    /**
     * Only the submit is swapped: vanilla's checks (invisible, no cape) ran before it, and the
     * wavy cape keeps vanilla's render type, so the same cape texture is used.
     */
    @SuppressWarnings("unchecked")
    @Redirect(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/client/renderer/entity/state/AvatarRenderState;FF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;IIII)V"))
    private void noway$wavy(SubmitNodeCollector out, Model<Object> model, Object state, PoseStack ps,
                            RenderType type, int light, int overlay, int tint, int outline) {
        // All three tests must pass: the pattern variables give typed access to state and model,
        // and active(s) decides per avatar.
        if (state instanceof AvatarRenderState s && model instanceof HumanoidModel<?> m && WavyCapes.active(s)) {
            // The unchecked cast is what @SuppressWarnings covers; overlay, tint and outline are
            // not passed on to the wavy path.
            WavyCapes.submit((HumanoidModel<AvatarRenderState>) m, s, ps, out, type, light);
            // Returning here keeps vanilla's model from being submitted too, which would draw a
            // second, flat cape.
            return;
        }
        // The fallback forwards every argument unchanged, so the layer behaves as vanilla when the
        // checks fail.
        out.submitModel(model, state, ps, type, light, overlay, tint, outline);
    }
}
