package com.fenrelix.client.mixin;

import com.fenrelix.client.AfkCinema;
import com.fenrelix.client.CinematicRespawn;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// the letterbox bars are drawn at the start of the hud's render state extraction
@Mixin(Gui.class)
public abstract class CinematicBarsMixin {
    /**
     * Injected at HEAD so the bars are submitted before any other hud element of the frame.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void noway$bars(GuiGraphicsExtractor g, DeltaTracker tracker, CallbackInfo ci) {
        // each module draws only its own bars
        CinematicRespawn.drawBars(g);
        // Runs every frame after the respawn bars; the call itself decides whether anything is
        // drawn.
        AfkCinema.draw(g);
    }
}
