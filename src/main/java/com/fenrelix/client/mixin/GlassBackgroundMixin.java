package com.fenrelix.client.mixin;

import com.fenrelix.client.GlassUi;
import com.fenrelix.client.LoadingVortex;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces screen backgrounds with the loading vortex or the glass pane. */
@Mixin(Screen.class)
public abstract class GlassBackgroundMixin {

    /**
     * Shadowed screen size, used as the area to cover.
     */
    @Shadow public int width;
    @Shadow public int height;

    /**
     * HEAD and cancellable: cancelling skips the vanilla background entirely.
     */
    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void noway$galaxy(GuiGraphicsExtractor g, int mx, int my, float dt, CallbackInfo ci) {
        // The vortex takes the screens it covers; otherwise the glass background, if it drew one.
        if (LoadingVortex.on() && LoadingVortex.covers((Screen) (Object) this)) {
            LoadingVortex.draw(g, width, height);
            ci.cancel();
            return;
        }
        if (!GlassUi.on()) return;
        // When background returns false, vanilla draws its own background.
        if (GlassUi.background(g, width, height, mx, my)) ci.cancel();
    }
}
