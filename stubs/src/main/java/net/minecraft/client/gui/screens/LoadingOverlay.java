// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * The resource-reload overlay: a dark pane with a progress bar. When the reload reaches 100% it
 * reports the end to onFinish, fades out over two seconds and removes itself. With fadeIn it first
 * fades in over the screen behind it.
 */
public class LoadingOverlay extends Overlay {
    private final Minecraft minecraft;
    private final ReloadInstance reload;
    private final Consumer<Optional<Throwable>> onFinish;
    private final boolean fadeIn;
    private float currentProgress;
    private long fadeOutStart = -1L;
    private long fadeInStart = -1L;

    public LoadingOverlay(Minecraft minecraft, ReloadInstance reload, Consumer<Optional<Throwable>> onFinish, boolean fadeIn) {
        this.minecraft = minecraft;
        this.reload = reload;
        this.onFinish = onFinish;
        this.fadeIn = fadeIn;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int w = graphics.guiWidth(), h = graphics.guiHeight();
        long now = Util.getMillis();
        if (fadeIn && fadeInStart == -1L) fadeInStart = now;
        float sinceOut = fadeOutStart > -1L ? (now - fadeOutStart) / 1000F : -1F;
        float sinceIn = fadeInStart > -1L ? (now - fadeInStart) / 500F : -1F;
        float alpha;
        if (sinceOut >= 1F) {
            if (minecraft.screen != null) minecraft.screen.extractRenderStateWithTooltipAndSubtitles(graphics, 0, 0, partialTick);
            else minecraft.gui.extractDeferredSubtitles();
            graphics.nextStratum();
            alpha = 1F - Mth.clamp(sinceOut - 1F, 0F, 1F);
        } else if (fadeIn) {
            if (minecraft.screen != null && sinceIn < 1F)
                minecraft.screen.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, partialTick);
            else minecraft.gui.extractDeferredSubtitles();
            graphics.nextStratum();
            alpha = Mth.clamp(sinceIn, 0.15F, 1F);
        } else {
            alpha = 1F;
        }
        graphics.fill(0, 0, w, h, ((int) (alpha * 255) << 24) | 0xEF323D);

        float actual = reload.getActualProgress();
        currentProgress = Mth.clamp(currentProgress * 0.95F + actual * 0.050000012F, 0F, 1F);
        if (sinceOut < 1F) {
            int barW = Math.min((int) (w * 0.75), 400);
            int x0 = (w - barW) / 2, y0 = h * 3 / 4;
            graphics.fill(x0, y0, x0 + (int) (barW * currentProgress), y0 + 10, ((int) (alpha * 255) << 24) | 0xFFFFFF);
        }
        if (sinceOut >= 2F) minecraft.setOverlay(null);

        // the reload is done (and any fade-in is over): report it and start fading out
        if (fadeOutStart == -1L && actual >= 1F && (!fadeIn || sinceIn >= 2F)) {
            fadeOutStart = Util.getMillis();
            // Always reports success in this stub, unlike the game, which first checks the reload
            // for exceptions and passes any error it finds here.
            onFinish.accept(Optional.empty());
            if (minecraft.screen != null) minecraft.screen.init(w, h);
        }
    }
}
