/*
 * Sets two static flags on GlassInv from container screen rendering. Pending is set at the start
 * of each frame's render-state extraction, and labels is true only while labels are extracted.
 * Each hook has require = 0, so a target method that cannot be found skips that hook instead of
 * failing the mixin.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.GlassInv;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells {@link GlassInv} when a container screen is drawn, and while its labels are drawn. */
@Mixin(AbstractContainerScreen.class)
public abstract class GlassContainerMixin {

    @Inject(method = "extractRenderState", at = @At("HEAD"), require = 0)
    private void noway$frame(GuiGraphicsExtractor g, int mx, int my, float dt, CallbackInfo ci) {
        // Set on every drawn frame; nothing here clears it again.
        GlassInv.pending = true;
    }

    @Inject(method = "extractLabels", at = @At("HEAD"), require = 0)
    private void noway$labelsOn(GuiGraphicsExtractor g, int mx, int my, CallbackInfo ci) {
        // Paired with the RETURN hook below, so the flag covers exactly the label extraction.
        GlassInv.labels = true;
    }

    @Inject(method = "extractLabels", at = @At("RETURN"), require = 0)
    private void noway$labelsOff(GuiGraphicsExtractor g, int mx, int my, CallbackInfo ci) {
        GlassInv.labels = false;
    }
}
