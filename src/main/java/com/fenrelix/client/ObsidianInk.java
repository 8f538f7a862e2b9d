/*
 * Draws a menu backdrop and translucent panels from a tiled ink texture and a generated radial
 * glow texture. background and panel both ease shared parallax offsets toward the mouse. panel
 * also eases one light point, so the sheen on every panel sits at the same screen position.
 * Drawing happens in framebuffer pixels: the pose is scaled by 1/guiScale and GUI coordinates are
 * multiplied up, which keeps tiles on whole pixels. The glow texture is built on first use, and if
 * that fails, glow effects are skipped from then on.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Obsidian Ink — tiled dark-marble backdrop with mouse parallax, plus translucent ink panels
 * lit by one shared screen-space light that sheens across all of them. Only static state.
 */
final class ObsidianInk {
    private ObsidianInk() {}

    private static final Identifier INK = Identifier.fromNamespaceAndPath("noway", "textures/gui/obsidian/ink.png");
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("noway", "obsidian/glow");
    private static final int GLOW_N = 256;

    /**
     * Sizes scale with framebuffer height via unit = H/940. E.g. at H = 1880, tiles are 1240 px
     * and parallax travel is 52 px.
     */
    private static final float REF_H = 940f;   // reference screen height for the sizes below
    private static final float TILE_CSS = 620f;// ink tile size
    private static final float PAR_CSS = 26f;  // parallax travel
    private static final float SHEEN_CSS = 168f;

    /**
     * glowFailed stops further build attempts after one failure.
     */
    private static boolean glowReady, glowFailed;
    /**
     * px and py are the eased mouse position in [-1,1]. lx and ly are the light position in
     * framebuffer px, NaN until the first panel is drawn.
     */
    private static float px, py, lx = Float.NaN, ly = Float.NaN;
    /**
     * bgAt is the time of the last background draw; panel reads it to avoid easing parallax twice.
     */
    private static long lastP = System.nanoTime(), lastL = System.nanoTime(), bgAt;

    /** Full-screen dark fill, ambient bloom and parallax ink layer. */
    static void background(GuiGraphicsExtractor g, int guiW, int guiH, int mx, int my, float alpha) {
        if (alpha <= 0.004f) return;
        int gs = gs(); int W = guiW * gs, H = guiH * gs;
        long now = System.nanoTime(); bgAt = now;
        // Maps the mouse to [-1,1]; e.g. mx = guiW/4 gives -0.5.
        parallax(now, guiW > 0 ? mx / (float) guiW * 2 - 1 : 0, guiH > 0 ? my / (float) guiH * 2 - 1 : 0);
        int a = Math.round(255 * Math.max(0, Math.min(1, alpha)));
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix(); pose.scale(1f / gs, 1f / gs);                 // integer block-pixel grid
        g.fill(0, 0, W, H, SpaceBackground.argb(a, 0x060607));          // near-black #060607
        if (glow()) {                                                    // ambient bloom: ellipse from the top edge
            // The glow ellipse's radii are 77% of the width and 42% of the height, with a minimum
            // of 2 px.
            int rx = Math.max(2, Math.round(W * 0.77f)), ry = Math.max(2, Math.round(H * 0.42f));
            // Stretches the glow over 2rx×2ry but draws only its lower half (v = ry), so the
            // ellipse's center sits on the top edge. Its alpha is a·8/255, about 3%.
            g.blit(OwnGui.textured(), GLOW, W / 2 - rx, 0, 0, ry, 2 * rx, ry, 2 * rx, ry, 2 * rx, 2 * ry,
                    SpaceBackground.argb(Math.round(a * 8 / 255f), 0xFFFFFF));
        }
        float unit = H / REF_H; int T = Math.max(64, Math.round(TILE_CSS * unit));
        // The ink moves against the mouse; e.g. px = 1 at unit 1 shifts the tiles 26 px left.
        ink(g, 0, 0, W, H, T, Math.round(-px * PAR_CSS * unit), Math.round(-py * PAR_CSS * unit),
                SpaceBackground.argb(Math.round(a * 0.7f), 0xFFFFFF));  // opacity .7
        pose.popMatrix();
    }

    /** Translucent ink card + shared light sheen. x,y,w,h,radius in GUI px. */
    static void panel(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, float alpha) {
        if (alpha <= 0.01f) return;
        Minecraft mc = Minecraft.getInstance();
        int gs = gs(); int guiW = mc.getWindow().getGuiScaledWidth(), guiH = mc.getWindow().getGuiScaledHeight();
        int SH = guiH * gs;
        float mxg = (float) mc.mouseHandler.getScaledXPos(mc.getWindow());
        float myg = (float) mc.mouseHandler.getScaledYPos(mc.getWindow());
        long now = System.nanoTime();
        // Parallax is eased here only when background hasn't run for 200 ms, so panels over
        // another backdrop still move without a frame being eased twice.
        if (now - bgAt > 200_000_000L) parallax(now, guiW > 0 ? mxg / guiW * 2 - 1 : 0, guiH > 0 ? myg / guiH * 2 - 1 : 0);
        light(now, mxg * gs, myg * gs);
        Matrix3x2fStack pose = g.pose();
        // Subtracting the pose translation, in framebuffer px, from the ink offset and light
        // center pins both to the screen even when the card is translated.
        int dx = Math.round(pose.m20() * gs), dy = Math.round(pose.m21() * gs);   // effective card origin
        int X = Math.round(x * gs), Y = Math.round(y * gs), W = Math.round(w * gs), H = Math.round(h * gs);
        // The corner radius is clamped to half the smaller side.
        int R = Math.max(0, Math.min(Math.round(radius * gs), Math.min(W, H) / 2));
        float unit = SH / REF_H; int T = Math.max(64, Math.round(TILE_CSS * unit));
        int ox = Math.round(-px * PAR_CSS * unit) - dx, oy = Math.round(-py * PAR_CSS * unit) - dy;
        int a = Math.round(255 * Math.min(1f, alpha));
        int inkC = SpaceBackground.argb(a, 0xFFFFFF);
        // lx == lx is false only while lx is NaN.
        boolean glow = lx == lx && glow();
        // The sheen sprite is 336 px at reference height, with a minimum of 4 px.
        int D = Math.max(4, Math.round(336 * unit)); int cx = Math.round(lx) - dx, cy = Math.round(ly) - dy;
        int sheenC = SpaceBackground.argb(Math.round(a * 13 / 255f), 0xFFFFFF);   // ~5% of the panel alpha
        pose.pushMatrix(); pose.scale(1f / gs, 1f / gs);
        // The rounded card is drawn as three rects: a full-width middle band plus top and bottom
        // bands inset by R. The corner squares stay empty, and zero-area bands are skipped.
        int[][] rects = {{X, Y + R, X + W, Y + H - R}, {X + R, Y, X + W - R, Y + R}, {X + R, Y + H - R, X + W - R, Y + H}};
        for (int[] s : rects) if (s[2] > s[0] && s[3] > s[1]) {
            ink(g, s[0], s[1], s[2], s[3], T, ox, oy, inkC);
            if (glow) sheenRect(g, s[0], s[1], s[2], s[3], cx, cy, D, sheenC);
        }
        pose.popMatrix();
    }

    // Tiles the ink texture over the rect, offset by ox/oy, one blit per (partial) tile.
    private static void ink(GuiGraphicsExtractor g, int X0, int Y0, int X1, int Y1, int T, int ox, int oy, int color) {
        if ((color >>> 24) == 0) return;
        // Each step draws up to the end of the current tile. E.g. T = 64, oy = 10, y = 0 gives vy
        // = 54 and hh = 10; the next row starts at y = 10 with vy = 0.
        for (int y = Y0; y < Y1; ) { int vy = Math.floorMod(y - oy, T), hh = Math.min(Y1 - y, T - vy);
            for (int x = X0; x < X1; ) { int ux = Math.floorMod(x - ox, T), ww = Math.min(X1 - x, T - ux);
                g.blit(OwnGui.textured(), INK, x, y, ux, vy, ww, hh, ww, hh, T, T, color);
                x += ww; } y += hh; }
    }

    /** Draws the part of the D-sized light sprite centered on cx,cy that falls inside the rect */
    private static void sheenRect(GuiGraphicsExtractor g, int X0, int Y0, int X1, int Y1, int cx, int cy, int D, int color) {
        if ((color >>> 24) == 0) return;
        int sx = cx - D / 2, sy = cy - D / 2;
        // Clips the sprite square to the rect. The u,v offsets keep sprite pieces aligned across
        // neighboring rects.
        int x0 = Math.max(X0, sx), y0 = Math.max(Y0, sy), x1 = Math.min(X1, sx + D), y1 = Math.min(Y1, sy + D);
        if (x1 <= x0 || y1 <= y0) return;
        g.blit(OwnGui.textured(), GLOW, x0, y0, x0 - sx, y0 - sy, x1 - x0, y1 - y0, x1 - x0, y1 - y0, D, D, color);
    }

    private static void parallax(long now, float tx, float ty) {
        // Both targets are clamped to [-1,1] before easing.
        float k = step(now - lastP); lastP = now; px += (Math.max(-1, Math.min(1, tx)) - px) * k; py += (Math.max(-1, Math.min(1, ty)) - py) * k;
    }
    private static void light(long now, float tx, float ty) {
        float k = step(now - lastL); lastL = now;
        // The first sample, or a gap longer than 0.5 s, snaps the light instead of easing it.
        if (lx != lx || k >= 1) { lx = tx; ly = ty; } else { lx += (tx - lx) * k; ly += (ty - ly) * k; }
    }
    private static float step(long dtNanos) {
        float dt = Math.max(0, dtNanos / 1e9f);
        if (dt > 0.5f) return 1f;
        // Easing that doesn't depend on frame rate: k = 1 − e^(−7.7·dt). At 60 fps, dt ≈ 0.0167
        // gives k ≈ 0.12.
        return 1f - (float) Math.exp(-7.7f * dt);
    }

    /** radial white falloff 1→0 over GLOW_N px, registered once with the texture manager */
    private static boolean glow() {
        if (glowReady) return true; if (glowFailed) return false;
        try {
            NativeImage img = new NativeImage(GLOW_N, GLOW_N, false);
            float c = (GLOW_N - 1) / 2f, R = GLOW_N / 2f;
            for (int y = 0; y < GLOW_N; y++) for (int x = 0; x < GLOW_N; x++) {
                // Alpha falls linearly from 255 at the center to 0 at radius 128, so the corners
                // are fully transparent.
                int a = Math.round(255 * Math.max(0, 1 - (float) Math.hypot(x - c, y - c) / R));
                img.setPixel(x, y, (a << 24) | 0xFFFFFF);
            }
            DynamicTexture tex = new DynamicTexture(() -> "noway obsidian glow", img);
            Minecraft.getInstance().getTextureManager().register(GLOW, tex);
            tex.upload(); glowReady = true;
        } catch (RuntimeException gl) { glowFailed = true; }
        return glowReady;
    }

    /** GUI scale as an integer, at least 1: GUI px -> framebuffer px */
    private static int gs() { return Math.max(1, Math.round((float) Minecraft.getInstance().getWindow().getGuiScale())); }
}
