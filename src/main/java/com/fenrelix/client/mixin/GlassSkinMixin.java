/*
 * Hooks three drawing calls of the GUI graphics extractor. Sprite and whole-texture draws go first
 * to GlassInv and then to GlassUi. Because of the short-circuit, the second is asked only when the
 * first declines, and either one claiming a draw cancels vanilla's. Text colour is swapped only
 * while GlassInv.labels is raised elsewhere, so other text is left alone.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.GlassInv;
import com.fenrelix.client.GlassUi;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Glass skinning of vanilla's own drawing: sprites and texture blits that the glass inventory or
 * the glass menus claim are drawn by them instead, and container labels turn white.
 */
@Mixin(GuiGraphicsExtractor.class)
public abstract class GlassSkinMixin {
    /** The inventory's slot highlight first, then the menu widgets; a claimed sprite skips vanilla. */
    @Inject(method = "blitSprite(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIIII)V",
            at = @At("HEAD"), cancellable = true)
    private void noway$sprite(RenderPipeline pipeline, Identifier id, int x, int y, int w, int h, int color,
                              CallbackInfo ci) {
        // The cast through Object turns the mixin's this into the extractor, so the claimers can
        // draw on it.
        GuiGraphicsExtractor g = (GuiGraphicsExtractor) (Object) this;
        // Only GlassUi receives the tint colour. GlassInv decides from the id and the bounds
        // alone.
        if (GlassInv.sprite(g, id, x, y, w, h) || GlassUi.sprite(g, id, x, y, w, h, color)) ci.cancel();
    }

    /**
     * Whole-texture blits (no UV window): container backgrounds first, then the menu separators and
     * list backgrounds while the glass menus are on.
     */
    @Inject(method = "blit(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIFFIIII)V",
            at = @At("HEAD"), cancellable = true)
    private void noway$texture(RenderPipeline pipeline, Identifier id, int x, int y, float u, float v, int w, int h,
                               int texW, int texH, CallbackInfo ci) {
        GuiGraphicsExtractor g = (GuiGraphicsExtractor) (Object) this;
        // && binds tighter than ||, so GlassUi.on() gates only the menu check. GlassInv is asked
        // even with the glass menus off.
        if (GlassInv.texture(g, id, x, y, w, h) || GlassUi.on() && GlassUi.texture(g, id, x, y, w, h)) ci.cancel();
    }

    /** Text colour while a container draws its labels (GlassContainerMixin sets the flag). */
    @ModifyVariable(method = "text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/util/FormattedCharSequence;IIIZ)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 2)
    private int noway$label(int color) {
        // ordinal 2 selects the third int parameter, the colour after x and y. The flag has to be
        // lowered again by whatever raised it, or all later text would keep the label colour.
        return GlassInv.labels ? GlassInv.label(color) : color;
    }
}
