package com.fenrelix.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The UI-component dialect for small controls: flat dark fills, quiet 1px hairlines, a brighter
 *  rim on hover and a green accent on the chosen one. */
final class GlassKit {
    private GlassKit() {}

    /** theme dark base colour (RGB, no alpha): obsidian, chrome, or the default. */
    static int dark() { return Theme.obsidian() ? 0x070708 : Theme.chrome() ? 0x060607 : 0x0A0B0F; }

    // hover animation: rises 0→1 over ~120ms, falls back over 200ms, shaped by smoothstep(t)=t²(3−2t).
    private static final Map<Long, float[]> HOVER = new HashMap<>();

    /**
     * State is keyed by position only, so two elements at the same x,y share one hover animation.
     */
    static float hover(int x, int y, boolean on) {                         // x,y = the element's identity
        // x fills the high 32 bits. y is masked so a negative y does not sign-extend over x: x=1,
        // y=-1 gives 0x1_FFFFFFFF.
        long key = ((long) x << 32) ^ (y & 0xFFFFFFFFL);
        float[] s = HOVER.computeIfAbsent(key, k -> new float[]{0f, 0f});
        // The first call for a key advances by 0. Later steps are capped at 0.1 s so a stall does
        // not jump the animation.
        float now = System.nanoTime() / 1e9f, dt = s[1] == 0f ? 0f : Math.min(0.1f, now - s[1]);
        s[1] = now;
        // A full rise takes 0.12 s and a full fall 0.2 s.
        s[0] = on ? Math.min(1f, s[0] + dt / 0.12f) : Math.max(0f, s[0] - dt / 0.2f);
        // Every state is dropped at once, so all hover animations restart from 0.
        if (HOVER.size() > 512) HOVER.clear();                             // screens come and go
        // Example: 0.25 maps to 0.15625, and 0.5 stays 0.5.
        return s[0] * s[0] * (3f - 2f * s[0]);                             // smoothstep curve
    }

    private static final int BG = 0xE60A0A0A;
    private static final int LINE = 0x40FFFFFF;     // quiet, but present
    private static final int LINE_H = 0x80FFFFFF;   // brighter hairline (hover / tooltip / scrollbar thumb)
    private static final int GREEN = 0xFF3DDC6E;

    /** per-channel linear blend of two ARGB colours. */
    private static int mix(int a, int b, float t) {
        int r = 0;
        for (int sh = 0; sh <= 24; sh += 8) {
            int ca = a >>> sh & 0xFF, cb = b >>> sh & 0xFF;
            // Alpha is blended too (shift 24). >>> avoids sign extension: mix(LINE, LINE_H, 0.5)
            // gives alpha 0x60.
            r |= Math.round(ca + (cb - ca) * t) << sh;
        }
        return r;
    }

    /** 1px hairline frame, drawn by MenuScreen.frame. */
    private static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h, int c) {
        MenuScreen.frame(g, x, y, w, h, c);   // THE single hairline — same rule as every surface
    }

    /** A panel root: translucent dark body + hairline frame. */
    static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, BG);
        frame(g, x, y, w, h, LINE);
    }

    /** world dim for modal panels. */
    static void dim(GuiGraphicsExtractor g, int w, int h) { g.fill(0, 0, w, h, 0x99000000); }

    /** card / button / tab shell — the rim brightens on hover, a left accent bar marks selection. */
    static void card(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hover, boolean on) {
        float l = hover(x, y, hover);
        frame(g, x, y, w, h, on ? GREEN : mix(LINE, LINE_H, l));
        // Selection draws a 3 px green bar just inside the frame.
        if (on) g.fill(x + 1, y + 1, x + 4, y + h - 1, GREEN);
    }

    static void pill(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hover) {
        frame(g, x, y, w, h, mix(LINE, LINE_H, hover(x, y, hover)));
    }
    /** static hairline badge, no hover. */
    static void badge(GuiGraphicsExtractor g, int x, int y, int w, int h) { frame(g, x, y, w, h, LINE); }
    /** a "NEW" plate with a near-opaque dark body + a hover-brightened white outline. */
    static void cardNew(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hover) {
        g.fill(x, y, x + w, y + h, 0xF0000000);
        float l = hover(x, y, hover);
        frame(g, x, y, w, h, mix(0x80FFFFFF, 0xFFFFFFFF, l));
    }
    /** solid black plate with a hairline frame. */
    static void pillBlack(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF000000);
        frame(g, x, y, w, h, LINE);
    }
    /** button = the card shell (hover rim). */
    static void button(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hover) {
        button(g, x, y, w, h, hover, false);
    }
    static void button(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean hover, boolean on) {
        card(g, x, y, w, h, hover, on);
    }

    /** selectable list row: nothing at rest, a hover-faded rim, or a green frame + accent bar when selected. */
    static void row(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean on, boolean hover) {
        // At rest nothing is drawn and the hover state for this position is not advanced.
        if (!on && !hover) return;
        float v = hover(x, y, hover);
        if (on) {
            frame(g, x, y, w, h, GREEN);
            g.fill(x + 1, y + 1, x + 3, y + h - 1, GREEN);
        } else frame(g, x, y, w, h, mix(0, LINE_H, v));
    }

    /** colour swatch: solid fill inside a hairline, white on hover. */
    static void swatch(GuiGraphicsExtractor g, int x, int y, int w, int h, int rgb, boolean hover) {
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000 | rgb);
        frame(g, x, y, w, h, hover ? 0xFFFFFFFF : LINE_H);
    }

    /** track line (y) + green fill from the left edge to the knob + knob at the current value. */
    static void slider(GuiGraphicsExtractor g, int x, int y, int w, float frac, boolean hover) {
        // frac is clamped so the fill and knob never leave the track.
        frac = Math.max(0f, Math.min(1f, frac));
        g.fill(x, y, x + w, y + 1, LINE);
        int fw = Math.round(w * frac);
        if (fw > 0) g.fill(x, y - 1, x + fw, y + 1, GREEN);
        // The knob is a 6x10 plate centred on the end of the green fill.
        int kx = x + fw;                                     // knob: a small dark plate
        g.fill(kx - 3, y - 5, kx + 3, y + 5, BG);
        // The knob frame turns white once the eased hover passes 0.3.
        frame(g, kx - 3, y - 5, 6, 10, hover(x, y, hover) > 0.3f ? 0xFFFFFFFF : LINE_H);
    }

    /** tooltip plate — near-opaque dark. */
    static void tip(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xF20A0A0A);
        frame(g, x, y, w, h, LINE_H);
    }

    static void line(GuiGraphicsExtractor g, int x, int y, int w) { g.fill(x, y, x + w, y + 1, LINE); }

    /** The one list scrollbar: a 1px track + a solid 3px thumb. */
    static void scrollbar(GuiGraphicsExtractor g, int x, int top, int trackH, int pos, int bar) {
        g.fill(x + 1, top, x + 2, top + trackH, LINE);
        g.fill(x, top + pos, x + 3, top + pos + bar, LINE_H);
    }

    /** Drag feel shared by every scrollbar: capture the grab offset so the thumb doesn't recenter
     *  under the cursor, then invert the SAME thumb geometry for the cursor position. */
    static final class ScrollGrab {
        private boolean active; private double off;
        boolean click(double mx, double my, int x, int top, int trackH, int pos, int bar) {
            // The hit zone spans x-4 to x+7, wider than the 3 px thumb.
            if (mx < x - 4 || mx > x + 7 || my < top || my > top + trackH) return false;
            // Grabbing the thumb keeps the offset inside it. A click elsewhere on the track
            // centres the thumb on the cursor.
            active = true; off = my >= top + pos && my <= top + pos + bar ? my - (top + pos) : bar / 2d;
            return true;
        }
        boolean dragging() { return active; }
        int scrollAt(double my, int top, int trackH, int bar, int max) {
            // max(1, ...) avoids dividing by zero when the thumb fills the track. Example: trackH
            // 100, bar 20, off 10, my - top 50 gives f = 0.5, so max 200 scrolls to 100.
            double f = (my - off - top) / Math.max(1, trackH - bar);
            return (int) Math.round(Math.max(0, Math.min(1, f)) * max);
        }
        /**
         * Returns whether a drag was actually ended.
         */
        boolean release() { boolean had = active; active = false; return had; }
    }
}
