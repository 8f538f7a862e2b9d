/*
 * Gives each item layer render state a tint slot and exposes it while drawing. The tint is stored
 * per layer, cleared with the layer, and copied into the shared ShieldStatus.cur for the span of
 * that layer's submit, so code drawn inside that call can read it.
 */
package com.fenrelix.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.fenrelix.client.ShieldStatus;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// each item layer carries the shield tint picked when it was filled (ShieldStatusModelMixin) and
// publishes it as ShieldStatus.cur while it is submitted
@Mixin(ItemStackRenderState.LayerRenderState.class)
public abstract class ShieldStatusLayerMixin implements ShieldStatus.Layer {
    private static final String SUBMIT = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V";

    /** 0 = untinted. */
    @Unique private int noway$tint;

    /**
     * The getter and setter of the ShieldStatus.Layer interface, through which the model mixin
     * stamps the tint onto a layer.
     */
    @Override public int noway$tint() { return noway$tint; }
    @Override public void noway$tint(int argb) { noway$tint = argb; }

    /** Layers are reused from item to item, so the tint goes with the rest of the layer. */
    @Inject(method = "clear()V", at = @At("HEAD"))
    private void noway$clear(CallbackInfo ci) {
        // Runs at HEAD of clear, so a reused layer starts untinted before anything fills it again.
        noway$tint = 0;
    }

    @Inject(method = SUBMIT, at = @At("HEAD"))
    private void noway$begin(PoseStack ps, SubmitNodeCollector out, int light, int overlay, int outline, CallbackInfo ci) {
        // Set at HEAD, so every shield part submitted inside this layer's submit sees this layer's
        // tint.
        ShieldStatus.cur = noway$tint;
    }

    @Inject(method = SUBMIT, at = @At("RETURN"))
    private void noway$end(PoseStack ps, SubmitNodeCollector out, int light, int overlay, int outline, CallbackInfo ci) {
        // Reset at RETURN, so nothing drawn after this layer picks up its tint.
        ShieldStatus.cur = 0;
    }
}
