/*
 * Draws the replacement loading and connect screens and their progress bar, switched by a module
 * toggle. covers() picks which screens get this look, and on() reads the toggle. draw() paints the
 * chrome background and then the logo, each with its own fade. underBrand() gives the bar's height
 * on screen, and the logo is placed relative to it, so the two stay together.
 */
package com.fenrelix.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.GenericWaitingScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.Screen;

/** Dark Chrome loading screen: background + chrome logo + silver bar. */
public final class LoadingVortex {
    private LoadingVortex() {}

    public static Modules.Module module() {
        return new Modules.Module("loadingvortex", "Loading Screens",
            "Dark Chrome loading screens instead of dirt and panorama: black, stars, the liquid-chrome blob and the chrome logo. Still (no lag), no chunk map, silver progress bar. Off = vanilla",
            true);
    }

    public static boolean on() {
        // Any RuntimeException from the lookup or from active() counts as off, so the vanilla
        // screens show.
        try { return Modules.byId("loadingvortex").active(); }
        catch (RuntimeException e) { return false; }
    }

    /** The loading + connect screens. */
    public static boolean covers(Screen s) {
        return s instanceof LevelLoadingScreen || (Object) s instanceof ConnectScreen
            || (Object) s instanceof ProgressScreen || s instanceof GenericMessageScreen
            || (Object) s instanceof GenericWaitingScreen;
    }

    public static void draw(GuiGraphicsExtractor g, int w, int h) {
        draw(g, w, h, 1f, 1f);
    }

    /** Separate fades for the background and the logo. */
    public static void draw(GuiGraphicsExtractor g, int w, int h, float bg, float fg) {
        ChromeBackground.draw(g, w, h, w / 2, h / 2, bg);
        brand(g, w, h, fg);
    }

    /** The wordmark sits ABOVE the bar at a gap that scales with the screen height. */
    private static void brand(GuiGraphicsExtractor g, int w, int h, float alpha) {
        if (alpha <= 0.01f) return;
        // k reaches 1 at 320 px tall, so h=160 gives 0.5. The logo width keeps the fixed aspect
        // ratio and is capped at w-40. Its bottom sits 18k above the bar.
        float k = Math.min(1f, h / 320f);
        float lw = Math.min(w - 40f, 32f * k * 5.1829267f), lh = lw / 5.1829267f;
        BrandLogo.LOAD.draw(g, (w - lw) / 2f, underBrand(h) - 18f * k - lh, lw, alpha, false);
    }

    /** Where the bar sits on this screen. */
    public static float underBrand(int h) {
        // For h=480 this gives 240-62=178, and for h=160 it gives 80-31=49.
        return h / 2f - 62f * Math.min(1f, h / 320f);
    }

    private static int fade(int argb, float a) {
        // Only the alpha byte is scaled, with a clamped to 0..1, and the RGB is kept. For example,
        // 0x30 at a=0.5 becomes 0x18.
        return Math.round((argb >>> 24) * Math.max(0f, Math.min(1f, a))) << 24 | (argb & 0xFFFFFF);
    }

    /** The loading bar alone. */
    public static void progressBar(GuiGraphicsExtractor g, int x, int y, int w, int h, float progress) {
        progressBar(g, x, y, w, h, progress, 1f);
    }

    public static void progressBar(GuiGraphicsExtractor g, float x, float y, float w, float h, float progress, float alpha) {
        if (alpha <= 0.01f) return;
        float r = h / 2f;                                            // true pill
        Glass.tint(g, x, y, w, h, r, fade(0x30F4F5F8, alpha));       // quiet silver track
        // The fill is never narrower than h, so a small progress still draws a round cap. With
        // w=200, h=6 and progress 0.01, the width is 6, not 2.
        float fw = Math.max(h, w * Math.max(0f, Math.min(1f, progress)));
        if (progress > 0f) Glass.tint(g, x, y, fw, h, r, SpaceBackground.argb(Math.round(235 * alpha), 0xF4F5F8)); // bright fill
    }
}
