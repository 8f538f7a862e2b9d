/*
 * Gives the mouse wheel first to the zoom module and then to Zoom Out, cancelling vanilla's scroll
 * handling whenever either one uses the step.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.Modules;
import com.fenrelix.client.ZoomOut;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The wheel zooms while the zoom key is held, and pushes the third-person camera out with Zoom Out. */
@Mixin(MouseHandler.class)
public abstract class ZoomScrollMixin {

    /**
     * HEAD, so a step either of them takes never reaches the hotbar or a screen. Zoom is asked
     * first: while its key is held it owns the wheel.
     */
    @Inject(method = "onScroll(JDD)V", at = @At("HEAD"), cancellable = true)
    private void noway$zoom(long window, double xOffset, double yOffset, CallbackInfo ci) {
        // The || short-circuits, so when zoomScroll takes the step ZoomOut.scroll is never called;
        // only the vertical offset is read.
        if (Modules.zoomScroll(yOffset) || ZoomOut.scroll(yOffset)) ci.cancel();
    }
}
