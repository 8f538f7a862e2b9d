/*
 * Takes over the loading overlay's render pass while LoadingVortex.on() is true, drawing the
 * vortex and a live progress bar in place of vanilla's logo screen. The overlay's own timing
 * fields are read and written, so the fade phases stay in step with vanilla's reload logic. Each
 * frame picks a phase from the elapsed time: fading in over the screen behind, fully opaque, or
 * fading out over the real screen. It then eases the progress value and closes the overlay once
 * the fade-out ends.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.LoadingVortex;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the vanilla boot progress overlay with Noway's vortex. When the module is off we do
 *  nothing and the vanilla overlay runs untouched. */
@Mixin(LoadingOverlay.class)
public abstract class LoadingOverlayMixin {
    @Shadow @Final private Minecraft minecraft;
    @Shadow @Final private ReloadInstance reload;
    @Shadow @Final private boolean fadeIn;
    @Shadow private float currentProgress;
    @Shadow private long fadeOutStart;
    @Shadow private long fadeInStart;

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void noway$vortex(GuiGraphicsExtractor g, int mx, int my, float delta, CallbackInfo ci) {
        if (!LoadingVortex.on()) return;
        ci.cancel();

        int w = g.guiWidth(), h = g.guiHeight();
        long now = Util.getMillis();
        // -1 marks an unset start time, so fade-in counts from the first frame this code draws.
        if (fadeIn && fadeInStart == -1L) fadeInStart = now;

        // sinceOut is in seconds and sinceIn in half-seconds; both stay -1 until their phase
        // starts. For example, 750 ms after fadeOutStart gives sinceOut 0.75.
        float sinceOut = fadeOutStart > -1L ? (now - fadeOutStart) / 1000F : -1F;
        float sinceIn = fadeInStart > -1L ? (now - fadeInStart) / 500F : -1F;
        float bgAlpha, contentAlpha;

        // The fade-out begins one second after fadeOutStart. At sinceOut 1.5 both alphas are 0.5,
        // and they reach 0 at 2.
        if (sinceOut >= 1F) {
            // Finishing: draw the real screen under the vortex, both fading out together.
            if (minecraft.screen != null) minecraft.screen.extractRenderStateWithTooltipAndSubtitles(g, 0, 0, delta);
            else minecraft.gui.extractDeferredSubtitles();
            g.nextStratum();
            bgAlpha = contentAlpha = 1F - Mth.clamp(sinceOut - 1F, 0F, 1F);
        } else if (fadeIn) {
            // Fade the vortex in over the screen behind it.
            if (minecraft.screen != null && sinceIn < 1F)
                minecraft.screen.extractRenderStateWithTooltipAndSubtitles(g, mx, my, delta);
            else minecraft.gui.extractDeferredSubtitles();
            g.nextStratum();
            // The background starts at 0.15 rather than 0 so the vortex backdrop is faintly there
            // from the first frame, while the content starts fully transparent.
            bgAlpha = Mth.clamp(sinceIn, 0.15F, 1F);
            contentAlpha = Mth.clamp(sinceIn, 0F, 1F);
        } else {
            // Without fade-in, the vortex is fully opaque from the start.
            bgAlpha = contentAlpha = 1F;
        }

        LoadingVortex.draw(g, w, h, bgAlpha, contentAlpha);

        // Real, live progress, eased with an asymptotic chase so the bar glides instead of snapping.
        currentProgress = Mth.clamp(currentProgress * 0.95F + reload.getActualProgress() * 0.050000012F, 0F, 1F);
        // The bar's alpha is scaled by 1 - clamp(sinceOut), so it fades during the first second
        // after fadeOutStart. Before fade-out, sinceOut is -1, which clamps to 0 and leaves the
        // bar at full alpha.
        if (sinceOut < 1F) {
            // k scales with the screen height and is capped at 1 from 320 up. For h=240, k=0.75,
            // so the bar width is min(0.6w, 150) and its height is max(3, 3.75) = 3.75.
            float k = Math.min(1F, h / 320F);
            float bw = Math.min(w * 0.60F, 200F * k);
            float bh = Math.max(3F, 5F * k);
            LoadingVortex.progressBar(g, (w - bw) / 2F, LoadingVortex.underBrand(h) + 22F * k,
                    bw, bh, currentProgress, contentAlpha * (1F - Mth.clamp(sinceOut, 0F, 1F)));
        }

        // The overlay is removed at sinceOut 2, when both alphas have reached zero.
        if (sinceOut >= 2F) minecraft.setOverlay(null);
    }
}
