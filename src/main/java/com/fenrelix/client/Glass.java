package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Rounded glass surfaces for the menus. Each shape is rasterised once into a cached texture
 * at the GUI scale and blitted, nine-slice style when it is wide. The look follows the theme:
 * classic glass, liquid glass, chrome or obsidian. While lines are drawn instead, glass falls
 * back to flat fills and frames.
 */
final class Glass {

    private Glass() {}

    // Corner radius, logical px, per role.
    static final float BUTTON_R = 7;   // generic button
    static final float PANEL_R = 22;   // panels
    static final float TILE_R = 12;    // option tiles
    static final float TIP_R = 6;      // tooltips

    static final int LQ_PANEL = 0x6A0C0D10;
    static final int LQ_TILE = 0x38151515;
    static final int LQ_TILE_ON = 0x55202124;
    static final int LQ_BUTTON = 0x30151515;
    static final int LQ_BUTTON_ON = 0x50202124;

    static final int LQ_PILL = 0x38151515;
    // Panel fill while the backdrop blur is on.
    static final int LQ_PANEL_BLUR = 0x50000000;
    static final int LQ_TIP = 0xC80A0B0F;
    static final int LQ_HOVER = 0x19FFFFFF;

    /**
     * The liquid rim curve: stops in v (0 top, 1 bottom) with the rim's alpha and lightness
     * at each stop.
     */
    private static final float[] LQ_RIM_V = {0.00f, 0.20f, 0.30f, 0.65f, 0.75f, 1.00f};
    private static final float[] LQ_RIM_A = {0.41f, 0.25f, 0.31f, 0.31f, 0.31f, 0.31f};
    private static final float[] LQ_RIM_L = {0.71f, 0.71f, 0.19f, 0.06f, 0.19f, 0.675f};

    /**
     * Glass over a rounded rect in the current theme's style, with an optional diagonal light
     * sweep ({@code sweep} in 0..1, off otherwise). {@code body} scales the fill and shadow.
     */
    static void draw(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, float hover,
                     float sweep, float alpha, float body) {
        // Nearly invisible glass is skipped entirely.
        if (alpha <= 0.01f) return;
        if (lines()) {
            int c = hover > 0.3f ? 0x80FFFFFF : 0x40FFFFFF;
            // The frame's own alpha is scaled by the glass alpha, so 0x80 at alpha 0.5 becomes 64.
            MenuScreen.frame(g, Math.round(x), Math.round(y), Math.round(w), Math.round(h),
                    Math.round((c >>> 24) * Math.min(1f, alpha)) << 24 | c & 0xFFFFFF);
            return;
        }
        int gs = guiScale();
        int X = Math.round(x * gs);
        int Y = Math.round(y * gs);
        int W = Math.round(w * gs);
        int H = Math.round(h * gs);
        if (W <= 0 || H <= 0) return;
        // The radius is capped at half the shorter side so opposite corners never overlap.
        int R = Math.min(Math.round(radius * gs), Math.min(W, H) / 2);
        // These are the shadow rows below the shape; the texture is sh rows taller than H to hold
        // them.
        int sh = Math.max(2, gs * 2);
        // Hover and body are quantised so the shape cache stays small.
        int hq = Math.round(Math.max(0f, Math.min(1f, hover)) * 16f);
        int bq = Math.round(body * 64f);
        // The cap spans the corner radius plus the contact shadow, whose rows are inset up to sh /
        // 2 further, plus two columns of margin, so the stretched column always falls on a
        // straight stretch of the shape.
        int L = R + sh / 2 + 2;
        // Wide shapes are painted as two caps and a one-pixel middle column that gets stretched.
        boolean sliced = W > 2 * L + 1;
        int SW = sliced ? 2 * L + 1 : W;
        boolean chrome = Theme.chrome();
        boolean obs = Theme.obsidian();
        boolean classic = Theme.classic();
        // Sliced shapes store -1 as the width, so every width with the same height, radius and
        // state shares one texture. The second key field tags the painter, and each painter needs
        // its own tag or two looks would share a cache entry.
        Shape s = obs
                ? shape(new Key(Theme.style, 9, sliced ? -1 : W, H, R, sh, bq, hq), SW, H + sh,
                        r -> paintObsidian(r, SW, H, R, sh, hq / 16f, bq / 64f))
                : chrome
                ? shape(new Key(Theme.style, 4, sliced ? -1 : W, H, R, sh, bq, hq), SW, H + sh,
                        r -> paintChrome(r, SW, H, R, sh, hq / 16f, bq / 64f, sliced ? L : -1))
                : classic
                ? shape(new Key(Theme.style, 0, sliced ? -1 : W, H, R, sh, bq, hq), SW, H + sh,
                        r -> paintGlass(r, SW, H, R, sh, hq / 16f, bq / 64f))
                : shape(new Key(Theme.style, 12, sliced ? -1 : W, H, R, sh, bq, hq), SW, H + sh,
                        r -> paintLiquid(r, SW, H, R, sh, hq / 16f, bq / 64f));
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Shapes are rasterised in device pixels, so the pose is scaled by 1/gs to make device
        // coordinates land one to one on screen pixels. Every push here is paired with a pop.
        pose.scale(1f / gs, 1f / gs);
        blit(g, s, X, Y, W, L, sliced, SpaceBackground.argb(Math.round(Math.min(1f, alpha) * 255f), 0xFFFFFF));
        if (chrome && !obs && sliced) {
            // The stretched middle column would smear the grain, so it is tiled in from the grain texture.
            int t = rimT(gs);
            int mw = W - 2 * L;
            int c = SpaceBackground.argb(Math.round(Math.min(1f, alpha) * grainK(bq / 64f) * 255f), 0xFFFFFF);
            int seed = hash(W, H * 31 + R);
            grainBlit(g, X + L, Y, mw, t, GT_BODY, GT - GT_BODY, seed & 0xF, seed >>> 8, c);
            grainBlit(g, X + L, Y + H - t, mw, t, GT_BODY, GT - GT_BODY, 32 + (seed >>> 4 & 0xF), seed >>> 12, c);
            if (H - 2 * t > 0) {
                grainBlit(g, X + L, Y + t, mw, H - 2 * t, 0, GT_BODY, seed >>> 16, seed >>> 20, c);
            }
        }
        if (sweep >= 0f && sweep <= 1f) {
            // Sweep brightness peaks at sweep 0.5 and halves at the ends. Classic glass at full
            // alpha reaches 38 in the middle and 19 at either end.
            int c = SpaceBackground.argb(Math.round((obs ? 14 : chrome ? 22 : 38) * alpha
                    * (1f - Math.abs(sweep - 0.5f))), 0xFFFFFF);
            for (int j = 1; j < H - 1; j++) {
                int in = inset(R, H, j) + 1;
                float band = W * 0.16f;
                // The band centre moves from -band to W + band as sweep goes from 0 to 1, and
                // shifts 0.6 px per row, which slants the band. Each row is clipped to one pixel
                // inside the rounded edge.
                float center = -band + (W + 2f * band) * sweep - (j - H / 2f) * 0.6f;
                int s0 = Math.max(X + in, Math.round(X + center - band / 2f));
                int s1 = Math.min(X + W - in, Math.round(X + center + band / 2f));
                fill(g, s0, Y + j, s1, Y + j + 1, c);
            }
        }
        pose.popMatrix();
        // The ink overlay goes only on large shapes with enough body. It is drawn in logical
        // coordinates, after the pose is restored.
        if (obs && w >= 24f && h >= 12f && body >= 0.55f) {
            ObsidianInk.panel(g, x, y, w, h, (float) R / gs, alpha);
        }
    }

    /** Classic glass: contact shadow, a top-lit body and a rim that fades toward the bottom. */
    private static void paintGlass(Raster r, int W, int H, int R, int sh,
                                   float hover, float body) {
        // Contact shadow below.
        for (int i = 1; i <= sh; i++) {
            float k = 1f - (float) i / (sh + 1);
            int in = inset(R, H, H - 1) + i / 2;
            // Shadow rows fade quadratically and are inset by half their depth, so the shadow
            // narrows as it spreads down.
            r.fill(in, H - 1 + i, W - in, H + i, 0.27450982f * body * k * k, 0x000000);
        }

        // Body, with a sheen that fades out by mid-height.
        float bodyA = (0.075f + 0.055f * hover) * body;
        for (int j = 0; j < H; j++) {
            int in = inset(R, H, j);
            float v = (float) j / Math.max(1, H - 1);
            float sheen = v < 0.5f ? (0.5f - v) * 2f : 0f;
            float a = bodyA + sheen * sheen * (0.11f + 0.06f * hover) * body;
            if (j == H - 2 || j == H - 3) a += 0.045f * body;  // light line near the bottom
            r.fill(in, j, W - in, j + 1, a, 0xF4F5F8);
        }

        // Rim, bright at the top and fading downward. Top and bottom rows are full width; on
        // the sides each row covers from its own inset to its neighbour's, so the curve is closed.
        int prev = R;
        for (int j = 0; j < H; j++) {
            int in = inset(R, H, j);
            float v = (float) j / Math.max(1, H - 1);
            float a = Math.min(1f, (0.62f - 0.5f * smoothV(v) + 0.25f * hover)
                    * Math.min(1f, body + 0.25f));
            if (j == 0 || j == H - 1) {
                r.fill(in, j, W - in, j + 1, a, 0xFFFFFF);
                prev = in;
            } else {
                // Each side row joins its inset to a neighbour's: the previous row in the upper
                // half and the next row in the lower half. At least one pixel is always drawn, so
                // steep corner rows leave no gaps.
                int nxt = (j < H / 2) ? prev : inset(R, H, j + 1);
                r.fill(in, j, Math.max(in + 1, nxt), j + 1, a, 0xFFFFFF);
                r.fill(W - Math.max(in + 1, nxt), j, W - in, j + 1, a, 0xFFFFFF);
                prev = in;
            }
        }
    }

    /** Linear interpolation of a liquid rim table at v. */
    private static float lqRim(float v, float[] tab) {
        v = clamp01(v);
        // tab must be the same length as LQ_RIM_V. For example, v = 0.1 lies halfway between 0 and
        // 0.2, so LQ_RIM_A gives 0.41 + (0.25 - 0.41) * 0.5 = 0.33.
        for (int i = 1; i < LQ_RIM_V.length; i++) {
            if (v <= LQ_RIM_V[i]) {
                return tab[i - 1] + (tab[i] - tab[i - 1])
                        * (v - LQ_RIM_V[i - 1]) / (LQ_RIM_V[i] - LQ_RIM_V[i - 1]);
            }
        }
        // This line is reached only when v is NaN, since a clamped v never exceeds the last stop
        // of 1.0.
        return tab[tab.length - 1];
    }

    /** Liquid glass: a soft shadow, a nearly clear body and a rim following the liquid rim curve. */
    private static void paintLiquid(Raster r, int W, int H, int R, int sh,
                                   float hover, float body) {
        shadow(r, W, H, R, sh, 0.16f * Math.min(1f, body));
        // Flat fill plus a top-down highlight that fades out toward the bottom.
        float bodyA = (0.075f + 0.05f * hover) * body;
        for (int j = 0; j < H; j++) {
            int in = inset(R, H, j);
            float v = (float) j / Math.max(1, H - 1);
            float sheen = (1f - v) * (1f - v);
            r.fill(in, j, W - in, j + 1, bodyA + sheen * 0.10f * body, 0xF4F5F8);
        }
        // Rim, brighter on hover.
        float k = Math.min(1.4f, body + 0.55f);
        float lift = 0.20f * hover;
        int prev = R;
        for (int j = 0; j < H; j++) {
            int in = inset(R, H, j);
            float v = (float) j / Math.max(1, H - 1);
            float a = Math.min(1f, (lqRim(v, LQ_RIM_A) + lift) * k);
            int c = grey(Math.min(1f, lqRim(v, LQ_RIM_L) + 0.25f * hover));
            if (j == 0 || j == H - 1) {
                r.fill(in, j, W - in, j + 1, a, c);
                prev = in;
            } else {
                int nxt = (j < H / 2) ? prev : inset(R, H, j + 1);
                r.fill(in, j, Math.max(in + 1, nxt), j + 1, a, c);
                r.fill(W - Math.max(in + 1, nxt), j, W - in, j + 1, a, c);
                prev = in;
            }
        }
    }

    /** A tint lifted toward white, and made more opaque, by hover. */
    private static int lift(int argb, float hover) {
        if (hover <= 0.01f) return argb;
        int a = argb >>> 24;
        int add = Math.round(25 * Math.min(1f, hover));
        // Alpha 0x30 (48) at full hover gains 25 to reach 73, and the colour moves 25/73 of the
        // way toward white.
        return mix(argb & 0xFFFFFF, 0xFFFFFF, add / (float) Math.max(1, a + add))
                | Math.min(255, a + add) << 24;
    }

    /** True while a screen is open: glass is then drawn as flat fills and frames. */
    static boolean lines() {
        return net.minecraft.client.Minecraft.getInstance().screen != null;
    }

    /** A large panel; a flat fill and frame when drawing lines. */
    static void panel(GuiGraphicsExtractor g, float x, float y, float w, float h) {
        if (lines()) {
            int X = Math.round(x); int Y = Math.round(y);
            int W = Math.round(w); int H = Math.round(h);
            g.fill(X, Y, X + W, Y + H, 0xE60A0A0A);
            MenuScreen.frame(g, X, Y, W, H, 0x40FFFFFF);   // white, 25%
            return;
        }
        float r = Math.min(PANEL_R, Math.min(w, h) / 2f);
        if (Theme.liquid()) Backdrop.rect(g, x, y, w, h, r, 1f);
        tint(g, x, y, w, h, r, Backdrop.on() ? LQ_PANEL_BLUR : LQ_PANEL);
        draw(g, x, y, w, h, r, 0f, -1f, 1f, 0.7f);
    }

    /** A tile; {@code on} lifts it. */
    static void tile(GuiGraphicsExtractor g, float x, float y, float w, float h, float hover, boolean on) {
        float r = Math.min(TILE_R, Math.min(w, h) / 2f);
        tint(g, x, y, w, h, r, lift(on ? LQ_TILE_ON : LQ_TILE, hover));
        draw(g, x, y, w, h, r, hover, -1f, 1f, on ? 1.3f : 0.85f);
    }

    /** A generic button, glazed the same way as a tile. */
    static void button(GuiGraphicsExtractor g, float x, float y, float w, float h, float hover, boolean on) {
        float r = Math.min(BUTTON_R, h / 2f);
        tint(g, x, y, w, h, r, lift(on ? LQ_BUTTON_ON : LQ_BUTTON, hover));
        draw(g, x, y, w, h, r, hover, -1f, 1f, on ? 1.5f : 1f);
    }

    /** A fully-rounded glass pill. */
    static void pill(GuiGraphicsExtractor g, float x, float y, float w, float h, float hover) {
        tint(g, x, y, w, h, h / 2f, lift(LQ_PILL, hover));
        draw(g, x, y, w, h, h / 2f, hover, -1f, 1f, 0.9f);
    }

    /** A fully-rounded label chip. */
    static void badge(GuiGraphicsExtractor g, float x, float y, float w, float h) {
        tint(g, x, y, w, h, h / 2f, 0x40151515);
        draw(g, x, y, w, h, h / 2f, 0f, -1f, 1f, 0.75f);
    }

    /** A tooltip. */
    static void tip(GuiGraphicsExtractor g, float x, float y, float w, float h) {
        float r = Math.min(TIP_R, Math.min(w, h) / 2f);
        tint(g, x, y, w, h, r, LQ_TIP);
        draw(g, x, y, w, h, r, 0f, -1f, 1f, 1f);
    }

    /** A horizontal divider. */
    static void divider(GuiGraphicsExtractor g, float x, float y, float w) {
        line(g, x, y, w, 0.3f);
    }

    // Chrome rim lightness at stops in v (0 top, 1 bottom).
    private static final float[] RIM_V = {0.0f, 0.1f, 0.28f, 0.44f, 0.54f, 0.6f, 0.68f, 0.84f, 1.0f};
    private static final float[] RIM_L = {0.894f, 0.8f, 0.6f, 0.36f, 0.2f, 0.165f, 0.21f, 0.42f, 0.55f};
    // Grain texture size; rows above GT_BODY hold body grain, the rest rim grain.
    private static final int GT = 512;
    private static final int GT_BODY = 448;
    private static Identifier grainTex;
    private static final int OB_TOP = 0x0F0F11;
    private static final int OB_BOT = 0x070708;
    private static final int OB_TOP_ON = 0x1D1E22;
    private static final int OB_BOT_ON = 0x0C0C0E;

    private static float rimLum(float v) {
        v = clamp01(v);
        // For example, v = 0.5 lies 60% of the way from 0.44 to 0.54, giving 0.36 - 0.16 * 0.6 =
        // 0.264.
        for (int i = 1; i < RIM_V.length; i++) {
            if (v <= RIM_V[i]) {
                return RIM_L[i - 1] + (RIM_L[i] - RIM_L[i - 1])
                        * (v - RIM_V[i - 1]) / (RIM_V[i] - RIM_V[i - 1]);
            }
        }
        return RIM_L[RIM_L.length - 1];
    }

    private static float bodyLum(float v) {
        // The body dips from 0.1 at the top to 0.035 at v = 0.6, then rises to 0.07 at the bottom.
        return v < 0.6f ? 0.1f - 0.065f * smoothV(v / 0.6f) : 0.035f + 0.035f * smoothV((v - 0.6f) / 0.4f);
    }

    /** Rim thickness in device px. */
    private static int rimT(int gs) {
        return gs <= 1 ? 1 : 2;
    }

    private static float grainK(float body) {
        // Body 0 gives 0.5, and body 1.25 or more gives 1.
        return Math.max(0.5f, Math.min(1f, 0.5f + 0.4f * body));
    }

    /**
     * Chrome: a dark body, a metallic rim along a signed-distance rounded rect, a soft sheen
     * line near the top, a floor reflection and per-pixel grain. Column {@code skip} gets no
     * grain, since it is the one stretched across the middle.
     */
    private static void paintChrome(Raster r, int W, int H, int R, int sh, float hover, float body, int skip) {
        // The caller builds sh as max(2, 2 * gs) and it is part of the key, so sh / 2 recovers the
        // GUI scale without reading the window.
        int gs = Math.max(1, sh / 2);
        int t = rimT(gs);
        for (int i = 1; i <= sh; i++) {
            float k = 1f - (float) i / (sh + 1);
            int in = inset(R, H, H - 1) + i / 2;
            r.fill(in, H - 1 + i, W - in, H + i, 0.3529412f * Math.min(1.4f, body) * k * k, 0x000000);
        }
        float bodyA = Math.min(0.42f, (0.16f + 0.05f * hover) * body);
        float rimB = clamp01(0.6f + 0.26f * body + 0.16f * hover);
        float rimA = clamp01(0.62f + 0.3f * body + 0.15f * hover);
        float gk = grainK(body);
        float bk = Math.min(1.3f, body);
        float sc = Math.min(H * 0.17f, 9f * gs);
        float ss = Math.max(1.2f, Math.min(H * 0.07f, 3.5f * gs));
        float sheenA = 0.15f * bk * (1f + 0.5f * hover);
        float cx = W / 2f;
        float cy = H / 2f;
        float bx = W / 2f - R;
        float by = H / 2f - R;
        // The seed depends only on height and radius, so the grain stays the same when only the
        // width changes.
        int seed = H * 17 + R * 31;
        for (int y = 0; y < H; y++) {
            float v = (y + 0.5f) / H;
            int bodyRgb = grey(bodyLum(v));
            float rl = rimLum(v) * rimB;
            float z = (y + 0.5f - sc) / ss;
            // The sheen is a Gaussian line centred sc px below the top, with spread ss.
            float sheen = sheenA * (float) Math.exp(-0.5f * z * z);
            // The floor reflection rises from v = 0.62 to the bottom.
            float refl = v > 0.62f ? 0.05f * bk * smoothV((v - 0.62f) / 0.38f) : 0f;
            for (int x = 0; x < W; x++) {
                float qx = Math.abs(x + 0.5f - cx) - bx;
                float qy = Math.abs(y + 0.5f - cy) - by;
                float ox = Math.max(qx, 0f);
                float oy = Math.max(qy, 0f);
                // Signed distance to the rounded rect, negative inside and zero on the edge. 0.5 -
                // d gives one pixel of antialiased coverage; shifting d by the rim thickness t
                // gives the inner area, so cov - inner is the rim ring.
                float d = (float) Math.sqrt(ox * ox + oy * oy) + Math.min(Math.max(qx, qy), 0f) - R;
                float cov = clamp01(0.5f - d);
                if (cov <= 0f) continue;
                float inner = clamp01(0.5f - (d + t));
                float rim = cov - inner;
                r.fill(x, y, x + 1, y + 1, bodyA * cov, bodyRgb);
                if (sheen > 0.003f) r.fill(x, y, x + 1, y + 1, sheen * inner, 0xDADADE);
                if (refl > 0.003f) r.fill(x, y, x + 1, y + 1, refl * inner, 0xB4B4B8);
                if (rim > 0f) {
                    // The rim darkens toward its inner edge, by up to 35% at depth t.
                    r.fill(x, y, x + 1, y + 1, rimA * rim, grey(rl * (1f - 0.35f * clamp01(-d / t))));
                }
                // When sliced, the skip column is the one that gets stretched, so grain there
                // would turn into streaks; the middle gets its grain at draw time instead.
                if (x != skip) {
                    int hs = hash(x + seed, y);
                    // Pixels that are more rim than body get rim grain; the others get body grain.
                    if (rim >= inner) rimGrain(r, x, y, hs, rim * gk);
                    else bodyGrain(r, x, y, hs, inner * gk);
                }
            }
        }
    }

    private static void rimGrain(Raster r, int x, int y, int hs, float k) {
        float u1 = (hs & 0xFFFF) / 65536f;
        float u2 = (hs >>> 16 & 0xFFFF) / 65536f;
        // Roughly 18% of rim pixels get dark specks and 16% get light ones; the rest are
        // untouched.
        if (u1 < 0.18f) {
            r.fill(x, y, x + 1, y + 1, (0.45f + 0.35f * u2) * k, 0x000000);
        } else if (u1 > 0.84f) {
            r.fill(x, y, x + 1, y + 1, (0.12f + 0.2f * u2) * k, 0xFFFFFF);
        }
    }

    private static void bodyGrain(Raster r, int x, int y, int hs, float k) {
        float u1 = (hs & 0xFFFF) / 65536f;
        float u2 = (hs >>> 16 & 0xFFFF) / 65536f;
        // Body grain has fewer dark specks than rim grain: 5% dark and 23% light.
        if (u1 < 0.05f) {
            r.fill(x, y, x + 1, y + 1, (0.12f + 0.15f * u2) * k, 0x000000);
        } else if (u1 > 0.77f) {
            r.fill(x, y, x + 1, y + 1, (0.03f + 0.07f * u2) * k, 0xFFFFFF);
        }
    }

    /** The shared grain texture, built on first use. */
    private static Identifier grain() {
        // The grain texture is built once and kept. It is not in CACHE, so budget eviction never
        // releases it.
        if (grainTex != null) return grainTex;
        Raster r = new Raster(GT, GT);
        for (int y = 0; y < GT; y++) {
            for (int x = 0; x < GT; x++) {
                int hs = hash(x * 3 + 101, y * 5 + 7);
                if (y < GT_BODY) bodyGrain(r, x, y, hs, 1f);
                else rimGrain(r, x, y, hs, 1f);
            }
        }
        NativeImage img = new NativeImage(GT, GT, false);
        r.into(img);
        Identifier id = Identifier.fromNamespaceAndPath("noway", "glass/grain");
        DynamicTexture tex = new DynamicTexture(() -> "noway chrome grain", img);
        Minecraft.getInstance().getTextureManager().register(id, tex);
        tex.upload();
        grainTex = id;
        return id;
    }

    /** Tiles a band of the grain texture over a rect, starting at seeded offsets. */
    private static void grainBlit(GuiGraphicsExtractor g, int X, int Y, int w, int h, int vBase, int vSize,
                                  int vSeed, int uSeed, int color) {
        if (w <= 0 || h <= 0 || color >>> 24 == 0) return;
        Identifier id = grain();
        // The first tile starts at a seeded offset that still fits inside the band, and later
        // tiles start at 0. For example, vSize 64 and h 2 allow v0 in 0..62.
        int v0 = Math.floorMod(vSeed, vSize - Math.min(h, vSize) + 1);
        int u0 = Math.floorMod(uSeed, GT - Math.min(w, GT) + 1);
        int th;
        // th and tw are set before each step, so the loops advance by the size just drawn and wrap
        // the texture as many times as needed.
        for (int yy = 0; yy < h; yy += th) {
            int vs = yy == 0 ? v0 : 0;
            th = Math.min(h - yy, vSize - vs);
            int tw;
            for (int xx = 0; xx < w; xx += tw) {
                int us = xx == 0 ? u0 : 0;
                tw = Math.min(w - xx, GT - us);
                g.blit(OwnGui.textured(), id, X + xx, Y + yy, us, vBase + vs, tw, th, tw, th, GT, GT, color);
            }
        }
    }

    private static int hash(int x, int y) {
        // Integer overflow wraps, and the mixing relies on it; the same inputs always give the
        // same value.
        int h = x * 0x27D4EB2D ^ y * 0x165667B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return h;
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /** A grey of lightness l with a slight blue lean. */
    private static int grey(float l) {
        int c = Math.round(clamp01(l) * 255f);
        int b = Math.round(clamp01(l * 1.025f + 0.004f) * 255f);
        return c << 16 | c << 8 | b;
    }

    /** Obsidian: a dark gradient body, a faint rim and a brighter top edge. */
    private static void paintObsidian(Raster r, int W, int H, int R, int sh, float hover, float body) {
        int t = rimT(Math.max(1, sh / 2));
        shadow(r, W, H, R, sh, 0.47058824f * Math.min(1.4f, body));
        // A body above 1, as in the "on" states, also lifts the colours; body 1.3 gives 0.5 from
        // that term alone.
        float lift = clamp01(0.5f * hover + Math.max(0f, body - 1f) / 0.6f);
        // The rim and top edge fade out on small bodies and reach full strength at body 0.6 or
        // more.
        float veil = clamp01(body / 0.6f);
        float bodyA = Math.min(0.9f, (0.5f + 0.1f * hover) * body * Math.min(1f, body * 2f));
        float rimA = (0.065f + 0.025f * lift + 0.03f * hover) * veil;
        float topA = (0.14f + 0.06f * lift + 0.06f * hover) * veil;
        int top = mix(OB_TOP, OB_TOP_ON, lift);
        int bot = mix(OB_BOT, OB_BOT_ON, lift);
        obsidianFill(r, W, H, R, t, v -> mix(top, bot, v), bodyA, rimA, topA);
    }

    private static void obsidianFill(Raster r, int W, int H, int R, int t, Grad grad, float bodyA, float rimA,
                                     float topA) {
        float cx = W / 2f;
        float cy = H / 2f;
        float bx = W / 2f - R;
        float by = H / 2f - R;
        for (int y = 0; y < H; y++) {
            int rgb = grad.at((y + 0.5f) / H);
            for (int x = 0; x < W; x++) {
                float d = sdf(x + 0.5f - cx, y + 0.5f - cy, bx, by, R);
                float cov = clamp01(0.5f - d);
                if (cov <= 0f) continue;
                float inner = clamp01(0.5f - (d + t));
                float rim = cov - inner;
                r.fill(x, y, x + 1, y + 1, bodyA * cov, rgb);
                if (rim > 0f) r.fill(x, y, x + 1, y + 1, rimA * rim, 0xFFFFFF);
                // Top edge: coverage lost when the shape is shifted down by the rim thickness.
                float tl = cov - clamp01(0.5f - sdf(x + 0.5f - cx, y - t + 0.5f - cy, bx, by, R));
                if (tl > 0f) r.fill(x, y, x + 1, y + 1, topA * tl, 0xFFFFFF);
            }
        }
    }

    /** Signed distance to a rounded rect centred at the origin. */
    private static float sdf(float px, float py, float bx, float by, int R) {
        float qx = Math.abs(px) - bx;
        float qy = Math.abs(py) - by;
        float ox = Math.max(qx, 0f);
        float oy = Math.max(qy, 0f);
        return (float) Math.sqrt(ox * ox + oy * oy) + Math.min(Math.max(qx, qy), 0f) - R;
    }

    private static void shadow(Raster r, int W, int H, int R, int sh, float a) {
        for (int i = 1; i <= sh; i++) {
            float k = 1f - (float) i / (sh + 1);
            int in = inset(R, H, H - 1) + i / 2;
            r.fill(in, H - 1 + i, W - in, H + i, a * k * k, 0x000000);
        }
    }

    private static int mix(int a, int b, float k) {
        k = clamp01(k);
        // Only RGB is blended and the result carries no alpha bits. k is clamped first.
        int r = Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * k);
        int gg = Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * k);
        int bb = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * k);
        return r << 16 | gg << 8 | bb;
    }

    /** The primary button's body gradient, with a hard step just below the middle. */
    private static int primaryGrad(float v, float hover) {
        // The hard step spans 1% of the height, from v = 0.52 to 0.53.
        int c = v < 0.52f ? mix(0x1A1B1E, 0x0B0B0D, v / 0.52f)
                : v < 0.53f ? mix(0x0B0B0D, 0x050506, (v - 0.52f) / 0.01f)
                : mix(0x050506, 0x0C0C0E, (v - 0.53f) / 0.47f);
        // Hover lightens the upper part fully and the lower part at 40%.
        return hover > 0f ? mix(c, 0x2A2B30, 0.22f * hover * (v < 0.52f ? 1f : 0.4f)) : c;
    }

    /** The primary action's glass. */
    static void primary(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, float hover,
                        float alpha) {
        if (!Theme.obsidian()) {
            draw(g, x, y, w, h, radius, hover, -1f, alpha, 1.35f);
            return;
        }
        primaryObsidian(g, x, y, w, h, hover, alpha);
    }

    /** The obsidian primary button: a fully rounded dark body with a coloured glint along the top rim. */
    static void primaryObsidian(GuiGraphicsExtractor g, float x, float y, float w, float h, float hover, float alpha) {
        if (alpha <= 0.01f) return;
        int gs = guiScale();
        int X = Math.round(x * gs);
        int Y = Math.round(y * gs);
        int W = Math.round(w * gs);
        int H = Math.round(h * gs);
        if (W <= 0 || H <= 0) return;
        // The primary obsidian button is always a pill: the radius is half the shorter side.
        int R = Math.min(W, H) / 2;
        int sh = Math.max(3, gs * 3);
        int t = rimT(gs);
        int hq = Math.round(Math.max(0f, Math.min(1f, hover)) * 16f);
        int L = R + sh / 2 + 2;
        boolean sliced = W > 2 * L + 1;
        int SW = sliced ? 2 * L + 1 : W;
        Shape s = shape(new Key(Theme.style, 10, sliced ? -1 : W, H, R, sh, 0, hq), SW, H + sh, r -> {
            float hv = hq / 16f;
            shadow(r, SW, H, R, sh, 0.5882353f);
            obsidianFill(r, SW, H, R, t, v -> primaryGrad(v, hv), 0.96f, 0.1f + 0.04f * hv, 0.32f + 0.08f * hv);
        });
        // The glint changes across the whole width, so it is never sliced and its key stores the
        // real width.
        Shape gl = shape(new Key(Theme.style, 11, W, H, R, 0, 0, 0), W, H, r -> paintGlint(r, W, H, R, t));
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(1f / gs, 1f / gs);
        blit(g, s, X, Y, W, L, sliced, SpaceBackground.argb(Math.round(Math.min(1f, alpha) * 255f), 0xFFFFFF));
        pose.popMatrix();
        // The ink is drawn between the body and the glint so that the glint stays on top.
        ObsidianInk.panel(g, x, y, w, h, h / 2f, alpha);
        pose.pushMatrix();
        pose.scale(1f / gs, 1f / gs);
        // Glint alpha runs from 200 at rest to 255 at full hover, scaled by alpha.
        blit(g, gl, X, Y, W, 0, false,
                SpaceBackground.argb(Math.round(Math.min(1f, alpha) * (200f + 55 * hq / 16f)), 0xFFFFFF));
        pose.popMatrix();
    }

    // Glint stops across the width: position, alpha and colour.
    private static final float[] GL_X = {0.18f, 0.34f, 0.46f, 0.58f, 0.76f};
    private static final float[] GL_A = {0f, 0.22f, 0.35f, 0.2f, 0f};
    private static final int[] GL_C = {0x96BEFF, 0x96BEFF, 0xFFFFFF, 0xFFB4D2, 0xFFB4D2};
    // Cached texture pixels allowed before the oldest shapes are released.
    private static final long BUDGET = 4000000L;
    private static long pixels;
    private static int seq;

    /** A coloured highlight on the rim ring across the upper part of the shape. */
    private static void paintGlint(Raster r, int W, int H, int R, int t) {
        float cx = W / 2f;
        float cy = H / 2f;
        float bx = W / 2f - R;
        float by = H / 2f - R;
        // The glint covers only the top 40% of rows.
        int ymax = Math.round(H * 0.4f);
        for (int x = 0; x < W; x++) {
            float u = (x + 0.5f) / W;
            // Only columns strictly between the first and last stops get glint; the search below
            // then finds the pair of stops around u.
            if (u <= GL_X[0] || u >= GL_X[4]) continue;
            int i;
            for (i = 1; i < 4 && u > GL_X[i]; i++) {}
            float k = (u - GL_X[i - 1]) / (GL_X[i] - GL_X[i - 1]);
            float a = GL_A[i - 1] + (GL_A[i] - GL_A[i - 1]) * k;
            int rgb = mix(GL_C[i - 1], GL_C[i], k);
            for (int y = 0; y < ymax; y++) {
                float d = sdf(x + 0.5f - cx, y + 0.5f - cy, bx, by, R);
                float ring = clamp01(0.5f - d) - clamp01(0.5f - (d + t));
                if (ring > 0f) r.fill(x, y, x + 1, y + 1, a * ring, rgb);
            }
        }
    }

    /** A rounded tint; light neutral tints get the chrome shading on chrome. */
    static void tint(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int argb) {
        tint(g, x, y, w, h, radius, argb, Theme.chrome() && lightNeutral(argb) ? 1 : 0);
    }

    /** A rounded tint without shading. */
    static void tintFlat(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int argb) {
        tint(g, x, y, w, h, radius, argb, 0);
    }

    /** A rounded tint shaded like metal on chrome and obsidian. */
    static void metal(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int argb) {
        tint(g, x, y, w, h, radius, argb, Theme.obsidian() ? 1 : Theme.chrome() ? 2 : 0);
    }

    private static boolean lightNeutral(int argb) {
        int a = argb >>> 24;
        int r = argb >> 16 & 0xFF;
        int gg = argb >> 8 & 0xFF;
        int b = argb & 0xFF;
        int mn = Math.min(r, Math.min(gg, b));
        int mx = Math.max(r, Math.max(gg, b));
        // The test needs alpha of at least 128, every channel at 176 or more, and the channels
        // within 32 of each other.
        return a >= 128 && mn >= 176 && mx - mn <= 32;
    }

    /** Shading factor for a metal tint at v: mode 1 darkens gently, otherwise it follows the chrome rim. */
    private static float metalF(float v, int metal) {
        float dark = (RIM_L[0] - rimLum(v)) / (RIM_L[0] - 0.165f);
        // Mode 1 stays at 1 at the top and falls to 0.8 where the rim is darkest (0.165). The
        // other mode runs from 1.0 at the top down to about 0.55 there.
        return metal == 1 ? 1f - 0.2f * dark : 0.45f + 0.55f * rimLum(v) / RIM_L[0];
    }

    private static void tint(GuiGraphicsExtractor g, float x, float y, float w, float h, float radius, int argb,
                             int metal) {
        if (argb >>> 24 == 0) return;
        // When drawing lines only small, fully rounded shapes keep their rounding.
        if (lines() && (Math.min(w, h) > 8f || radius < Math.min(w, h) / 2f - 0.5f)) {
            g.fill(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h), argb);
            return;
        }
        int gs = guiScale();
        int X = Math.round(x * gs);
        int Y = Math.round(y * gs);
        int W = Math.round(w * gs);
        int H = Math.round(h * gs);
        if (W <= 0 || H <= 0) return;
        int R = Math.min(Math.round(radius * gs), Math.min(W, H) / 2);
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(1f / gs, 1f / gs);
        // A square-cornered plain tint needs no texture.
        if (R <= 0 && metal == 0) {
            fill(g, X, Y, X + W, Y + H, argb);
        } else {
            // Tint textures carry no shadow, so the cap needs only the radius plus one column.
            int L = R + 1;
            boolean sliced = W > 2 * L + 1;
            int SW = sliced ? 2 * L + 1 : W;
            Shape s = shape(new Key(Theme.style, metal == 0 ? 1 : metal == 1 ? 5 : 8, sliced ? -1 : W, H, R, 0, 0,
                    0), SW, H, r -> {
                for (int j = 0; j < H; j++) {
                    int in = inset(R, H, j);
                    // The texture is painted white or grey and takes its colour from the blit
                    // colour, so one texture serves every tint of the same shape.
                    r.fill(in, j, SW - in, j + 1, 1f, metal == 0 ? 0xFFFFFF : grey(metalF((j + 0.5f) / H, metal)));
                }
            });
            blit(g, s, X, Y, W, L, sliced, argb);
        }
        pose.popMatrix();
    }

    /** A horizontal line fading out toward both ends. */
    static void line(GuiGraphicsExtractor g, float x, float y, float w, float alpha) {
        int gs = guiScale();
        int X = Math.round(x * gs);
        int Y = Math.round(y * gs);
        int W = Math.round(w * gs);
        if (W <= 0 || alpha <= 0.004f) return;
        Shape s;
        if (Theme.chrome() && !Theme.obsidian()) {
            // Chrome: a dusty metallic line with a dark row beneath at higher scales.
            int lh = gs >= 2 ? 2 : 1;
            s = shape(new Key(Theme.style, 6, W, lh, 0, 0, 0, 0), W, lh, r -> {
                for (int i = 0; i < W; i++) {
                    float t = (i + 0.5f) / W;
                    float k = smoothV(Math.min(1f, (1f - Math.abs(t - 0.5f) * 2f) * 2.2f));
                    int hs = hash(i * 7 + 13, W);
                    // About 14% of pixels (9175.04 of 65536) are dimmed to 35% as dust. The hash
                    // includes the width, so the pattern stays fixed for a given length.
                    float dust = (hs & 0xFFFF) < 9175.04f ? 0.35f : 1f;
                    r.fill(i, 0, i + 1, 1, k * dust, grey(0.62f + 0.28f * k));
                    if (lh > 1) r.fill(i, 1, i + 1, 2, 0.55f * k, 0x000000);
                }
            });
        } else {
            s = shape(new Key(Theme.style, 2, W, 1, 0, 0, 0, 0), W, 1, r -> {
                int steps = 48;
                for (int i = 0; i < steps; i++) {
                    float t = (i + 0.5f) / steps;
                    float k = 1f - Math.abs(t - 0.5f) * 2f;
                    // The ramp reaches full strength where k >= 1/2.2, so roughly the middle 55%
                    // of the line is solid and both ends fade out smoothly.
                    r.fill(W * i / steps, 0, W * (i + 1) / steps, 1, smoothV(Math.min(1f, k * 2.2f)), 0xFFFFFF);
                }
            });
        }
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(1f / gs, 1f / gs);
        blit(g, s, X, Y, W, 0, false, SpaceBackground.argb(Math.round(Math.min(1f, alpha) * 255f), 0xFFFFFF));
        pose.popMatrix();
    }

    /** A check mark of size s; on chrome it darkens toward the bottom. */
    static void check(GuiGraphicsExtractor g, float x, float y, float s, int argb) {
        if (argb >>> 24 == 0) return;
        int gs = guiScale();
        int S = Math.max(2, Math.round(s * gs));
        int X = Math.round(x * gs);
        int Y = Math.round(y * gs);
        float th = Math.max(1.5f, S * 0.11f);
        // The stroke squares reach half a thickness past the path, so the padding keeps them
        // inside the texture; the blit is offset by pad to compensate.
        int pad = Math.round(th) + 1;
        int T = S + 2 * pad;
        boolean chrome = Theme.chrome();
        Shape sh = shape(new Key(Theme.style, chrome ? 7 : 3, S, S, 0, 0, 0, 0), T, T, r -> {
            stroke(r, pad + S * 0.24f, pad + S * 0.52f, pad + S * 0.43f, pad + S * 0.7f, th);
            stroke(r, pad + S * 0.43f, pad + S * 0.7f, pad + S * 0.77f, pad + S * 0.3f, th);
            if (chrome) {
                for (int j = 0; j < T; j++) {
                    r.shade(j, 1f - 0.38f * clamp01((j - pad - S * 0.25f) / (S * 0.5f)));
                }
            }
        });
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.scale(1f / gs, 1f / gs);
        blit(g, sh, X - pad, Y - pad, T, 0, false, argb);
        pose.popMatrix();
    }

    /** A straight stroke stamped as squares of width th. */
    private static void stroke(Raster r, float x0, float y0, float x1, float y1, float th) {
        // There is at least one sample per pixel along the longer axis, and at least 2 in all, so
        // consecutive squares overlap and leave no gaps.
        int n = Math.max(2, Math.round(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))));
        int k = Math.max(1, Math.round(th));
        for (int i = 0; i <= n; i++) {
            int cx = Math.round(x0 + (x1 - x0) * i / n);
            int cy = Math.round(y0 + (y1 - y0) * i / n);
            r.fill(cx - k / 2, cy - k / 2, cx - k / 2 + k, cy - k / 2 + k, 1f, 0xFFFFFF);
        }
    }

    private static int guiScale() {
        // The scale is rounded and kept at least 1, so dividing by it is always defined.
        return Math.max(1, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
    }

    private static float smoothV(float v) {
        // This is smoothstep, meant for inputs in 0..1.
        return v * v * (3f - 2f * v);
    }

    static int insetOf(int R, int H, int j) {
        return inset(R, H, j);
    }

    /** Horizontal inset of row j in a rounded rect of height H and corner radius R. */
    private static int inset(int R, int H, int j) {
        float d;
        if (j < R) {
            d = R - j - 0.5f;
        } else {
            if (j < H - R) return 0;
            d = j - (H - R) + 0.5f;
        }
        // d is the distance from the corner circle's centre to the row's centre. For R = 7, row 0
        // gives d = 6.5, sqrt(49 - 42.25) ≈ 2.6 and inset round(4.4) = 4. Rows between the corners
        // get 0.
        return Math.round((float) R - (float) Math.sqrt(Math.max(0f, R * R - d * d)));
    }

    private static void fill(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int c) {
        // Empty rects and fully transparent colours are skipped.
        if (x1 > x0 && y1 > y0 && c >>> 24 > 0) g.fill(x0, y0, x1, y1, c);
    }

    private interface Grad {
        int at(float v);
    }

    private record Key(int style, int kind, int w, int h, int r, int sh, int body, int hover) {}

    private record Shape(Identifier id, int w, int h) {}

    private interface Painter {
        void paint(Raster r);
    }

    // Access-ordered, so the least recently used shapes are released first.
    private static final LinkedHashMap<Key, Shape> CACHE = new LinkedHashMap<>(64, 0.75f, true);

    /** The cached texture for a key, painted and uploaded on first use. */
    private static Shape shape(Key key, int w, int h, Painter painter) {
        // get() also marks the entry as most recently used in the access-ordered map.
        Shape s = CACHE.get(key);
        if (s != null) return s;
        Raster r = new Raster(w, h);
        painter.paint(r);
        NativeImage img = new NativeImage(w, h, false);
        r.into(img);
        Identifier id = Identifier.fromNamespaceAndPath("noway", "glass/" + seq++);
        DynamicTexture tex = new DynamicTexture(() -> "noway glass", img);
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        tm.register(id, tex);
        tex.upload();
        s = new Shape(id, w, h);
        CACHE.put(key, s);
        pixels += (long) w * h;
        Iterator<Map.Entry<Key, Shape>> it = CACHE.entrySet().iterator();
        // Walks the access-ordered map oldest first and releases GPU textures until the total
        // drops under BUDGET (4,000,000 px). The shape just made is skipped and at least one entry
        // always stays, so a single shape larger than the budget is still kept and returned.
        while (pixels > BUDGET && CACHE.size() > 1 && it.hasNext()) {
            Shape old = it.next().getValue();
            if (old == s) continue;
            // Removal goes through the iterator, because removing through CACHE inside this loop
            // would make the next it.next() throw.
            it.remove();
            pixels -= (long) old.w() * old.h();
            tm.release(old.id());
        }
        return s;
    }

    /** Draws a shape; sliced shapes stretch their middle column to width W. */
    private static void blit(GuiGraphicsExtractor g, Shape s, int X, int Y, int W, int L, boolean sliced, int color) {
        int tw = s.w();
        int th = s.h();
        if (!sliced) {
            g.blit(OwnGui.textured(), s.id(), X, Y, 0f, 0f, tw, th, tw, th, tw, th, color);
            return;
        }
        g.blit(OwnGui.textured(), s.id(), X, Y, 0f, 0f, L, th, L, th, tw, th, color);
        // The middle is sampled from texture column L, one texel wide, and stretched to W - 2L;
        // the right cap starts at column L + 1.
        g.blit(OwnGui.textured(), s.id(), X + L, Y, L, 0f, W - 2 * L, th, 1, th, tw, th, color);
        g.blit(OwnGui.textured(), s.id(), X + W - L, Y, L + 1, 0f, L, th, L, th, tw, th, color);
    }

    /** A premultiplied float canvas painted with "over" blending. */
    private static final class Raster {
        final int w;
        final int h;
        final float[] cr;
        final float[] cg;
        final float[] cb;
        final float[] ca;

        Raster(int w, int h) {
            this.w = w;
            this.h = h;
            cr = new float[w * h];
            cg = new float[w * h];
            cb = new float[w * h];
            ca = new float[w * h];
        }

        /**
         * This is premultiplied "over": new = src * a + old * (1 - a), for colour and alpha alike.
         * Alpha is clamped to 0..1 and the rect is clipped to the canvas.
         */
        void fill(int x0, int y0, int x1, int y1, float a, int rgb) {
            a = Math.max(0f, Math.min(1f, a));
            if (a <= 0f) return;
            x0 = Math.max(0, x0);
            y0 = Math.max(0, y0);
            x1 = Math.min(w, x1);
            y1 = Math.min(h, y1);
            float r = (rgb >> 16 & 0xFF) / 255f * a;
            float gg = (rgb >> 8 & 0xFF) / 255f * a;
            float b = (rgb & 0xFF) / 255f * a;
            float k = 1f - a;
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    int i = y * w + x;
                    cr[i] = r + cr[i] * k;
                    cg[i] = gg + cg[i] * k;
                    cb[i] = b + cb[i] * k;
                    ca[i] = a + ca[i] * k;
                }
            }
        }

        /** Scales the colour of row y, leaving alpha. */
        void shade(int y, float f) {
            if (y < 0 || y >= h) return;
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Colours are stored premultiplied, so scaling them here scales the colour that
                // into() writes by the same factor.
                cr[i] *= f;
                cg[i] *= f;
                cb[i] *= f;
            }
        }

        /** Writes the canvas, un-premultiplied, into the image. */
        void into(NativeImage img) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = y * w + x;
                    // Pixels under 0.001 alpha are written as transparent black, which avoids
                    // dividing by a near-zero alpha.
                    float a = Math.min(1f, ca[i]);
                    int c = 0;
                    if (a > 0.001f) {
                        c = Math.round(a * 255f) << 24 | ch(cr[i] / a) << 16 | ch(cg[i] / a) << 8 | ch(cb[i] / a);
                    }
                    img.setPixel(x, y, c);
                }
            }
        }

        private static int ch(float v) {
            return Math.max(0, Math.min(255, Math.round(v * 255f)));
        }
    }
}
