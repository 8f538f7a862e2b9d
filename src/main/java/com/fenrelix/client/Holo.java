package com.fenrelix.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Screen-space "telemetry" rendering. Everything here projects a world point
 * through the camera and draws with the GUI graphics layer.
 */
final class Holo {
    static final int TEXT = 0xF4F5F8;
    static final int LABEL = 0xC9CBD2;
    static final int ROW_H = 11;
    static final int PAD = 6;
    static final int GAP = 4;
    /** bottom band kept clear for the vanilla HUD */
    static final int HUD_BOTTOM = 48;

    private Holo() {}

    record Row(String label, String value, float bar) {
        Row(String label, String value) { this(label, value, -1); }
    }

    // ------------------------------------------------------------------ timing

    /** mutable animation state for one tracked object */
    static final class Anim {
        Object target;
        float open;
        long openedAt, lastSeen, lastFrame = System.nanoTime();
        float dt;

        /** advance one frame; returns whether anything should show */
        boolean update(Object hit) {
            long now = System.nanoTime();
            // dt is capped at 0.1 s so a stalled frame cannot jump the ease forward.
            dt = Math.min(0.1f, (now - lastFrame) / 1e9f);
            lastFrame = now;
            if (hit != null) {
                // Re-hitting the same target keeps its animation, while a different one restarts
                // from closed.
                if (!hit.equals(target)) {
                    target = hit;
                    open = 0;
                    openedAt = now;
                }
                lastSeen = now;
            }
            // A target stays shown for 250 ms after the last hit, which bridges brief misses.
            boolean show = target != null && now - lastSeen < 250_000_000L;
            // Opening eases at rate 7 and closing at rate 12. The min(1, …) keeps a long frame
            // from overshooting.
            open += ((show ? 1f : 0f) - open) * Math.min(1f, dt * (show ? 7f : 12f));
            if (!show && open < 0.02f) {
                reset();
                return false;
            }
            // This is still true while fading out, and false only when there is no target.
            return target != null;
        }

        void reset() {
            target = null;
            open = 0;
        }

        float t() {
            return (System.nanoTime() - openedAt) / 1e9f;
        }

        /** open ease scaled by a faint living flicker */
        float alpha() {
            return open * flicker(t());
        }

        /** staggered reveal: each stage fades in slightly after the last */
        float stage(float delay) {
            return Holo.stage(open, delay) * flicker(t());
        }
    }

    static float flicker(float t) {
        // The result stays within 0.88 to 1.0.
        return 0.94f + 0.06f * (float) Math.sin(t * 37) * (float) Math.sin(t * 13.3);
    }

    // ------------------------------------------------------------------ easing

    static float stage(float open, float delay) {
        // With delay 0 the stage is full at open 0.8. With delay 0.1 it is full at open 0.976.
        return ease(Math.max(0, Math.min(1, open * 1.25f - delay * 2.2f)));
    }

    static float ease(float v) {
        v = Math.max(0, Math.min(1, v));
        return 1 - (1 - v) * (1 - v) * (1 - v); // ease-out cubic
    }

    static int argb(float a, int rgb) {
        // The alpha is clamped because callers pass products that can leave 0 to 1.
        return SpaceBackground.argb(Math.max(0, Math.min(255, Math.round(a * 255))), rgb);
    }

    static int gs() {
        // This is rounded and at least 1, so dividing by it is always defined.
        return Math.max(1, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
    }

    static String time(int s) {
        if (s < 0) s = 0;
        // 3660 gives "1h 01m" and 75 gives "1:15". Negative input shows as zero.
        if (s >= 3600) return (s / 3600) + "h " + String.format("%02d", (s / 60) % 60) + "m";
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    static String meters(double d) {
        return d >= 1000 ? String.format(Locale.ROOT, "%.1f km", d / 1000) : String.format(Locale.ROOT, "%.1f m", d);
    }

    // ------------------------------------------------------------------ projection

    /** world point -> GUI pixel, or null when behind the camera */
    static int[] project(GuiGraphicsExtractor g, Minecraft mc, double x, double y, double z) {
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 cp = cam.position();
        Vector3f v = new Vector3f((float) (x - cp.x), (float) (y - cp.y), (float) (z - cp.z));
        // The inverse camera rotation turns a world offset into camera space.
        new Quaternionf(cam.rotation()).conjugate().transform(v);
        // The -0.1 cut also keeps the divide by -v.z away from zero.
        if (v.z > -0.1f) return null; // behind (camera looks down -Z in camera space)
        int sw = g.guiWidth(), sh = g.guiHeight();
        // This is the focal length in GUI pixels from the vertical FOV. With sh 240 and a 70° FOV
        // it is 120 / tan 35° ≈ 171.
        float f = (sh / 2f) / (float) Math.tan(Math.toRadians(McCompat.fov(cam)) / 2);
        int sx = Math.round(sw / 2f + (v.x / -v.z) * f);
        // The sign flips because screen y grows downward.
        int sy = Math.round(sh / 2f - (v.y / -v.z) * f);
        return new int[] {sx, sy};
    }

    /** screen rect of a world box, or null if any corner is behind the camera */
    static int[] projectBox(GuiGraphicsExtractor g, Minecraft mc, double x0, double y0, double z0, double x1, double y1, double z1) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the x, y and z side of each of the 8 corners.
            int[] p = project(g, mc, (i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
            if (p == null) return null;
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        return new int[] {minX, minY, maxX, maxY};
    }

    // ------------------------------------------------------------------ frosted panel

    /** frosted panel: a dark tint plus the glass pass */
    static void glass(GuiGraphicsExtractor g, int x, int y, int w, int h, float a) {
        Glass.tint(g, x, y, w, h, 6, SpaceBackground.argb(Math.round(a * 175), GlassKit.dark()));
        Glass.draw(g, x, y, w, h, 6, 0, -1, a, 1.1f);
    }

    // ------------------------------------------------------------------ target reticle

    /** bracket corners that settle around a screen point with a living jitter */
    static void reticle(GuiGraphicsExtractor g, int x, int y, float t, float a) {
        // The radius closes from 19 to 9 as a reaches about 0.83, then breathes by ±0.8.
        float r = 9 + (1 - ease(Math.min(1, a * 1.2f))) * 10 + (float) Math.sin(t * 3) * 0.8f;
        int R = Math.round(r);
        brackets(g, x - R, y - R, x + R, y + R, 4, a);
        g.fill(x, y, x + 1, y + 1, argb(a, 0xFFFFFF));
    }

    /** bracket corners around a screen-space box with the same living jitter */
    static void frame(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, float t, float a) {
        int grow = Math.round((1 - ease(Math.min(1, a * 1.2f))) * 10 + (float) Math.sin(t * 3) * 0.8f) + 2;
        // The arm length is a fifth of the smaller side, kept within 3 to 8.
        int L = Math.max(3, Math.min(8, Math.min(x1 - x0, y1 - y0) / 5));
        brackets(g, x0 - grow, y0 - grow, x1 + grow, y1 + grow, L, a);
    }

    private static void brackets(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int L, float a) {
        int c = argb(a * 0.86f, TEXT);
        for (int ix = 0; ix < 2; ix++)
            for (int iy = 0; iy < 2; iy++) {
                int px = ix == 0 ? x0 : x1, py = iy == 0 ? y0 : y1;
                // The signs point each arm inward from its corner. min/max order the fill bounds,
                // and +1 makes the far pixel inclusive.
                int sx = ix == 0 ? 1 : -1, sy = iy == 0 ? 1 : -1;
                g.fill(Math.min(px, px + sx * L), py, Math.max(px, px + sx * L) + 1, py + 1, c);
                g.fill(px, Math.min(py, py + sy * L), px + 1, Math.max(py, py + sy * L) + 1, c);
            }
    }

    // ------------------------------------------------------------------ connectors

    /** 1px segment at the GUI layer's native resolution */
    static void segment(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, float a) {
        if (a <= 0.01f) return;
        int gs = gs();
        var pose = g.pose();
        pose.pushMatrix();
        // Coordinates are scaled up by gs after this, so each fill is one physical pixel.
        pose.scale(1f / gs, 1f / gs);
        x0 *= gs;
        y0 *= gs;
        x1 *= gs;
        y1 *= gs;
        // The step count is the longest axis in physical pixels, so the dots leave no gaps.
        int n = Math.max(1, Math.round(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))));
        int c = argb(a, TEXT);
        for (int i = 0; i <= n; i++) {
            int px = Math.round(x0 + (x1 - x0) * i / n);
            int py = Math.round(y0 + (y1 - y0) * i / n);
            g.fill(px, py, px + 1, py + 1, c);
        }
        pose.popMatrix();
    }

    /** anchor -> elbow -> panel edge */
    static void leader(GuiGraphicsExtractor g, int ax, int ay, int bx, int w, int elbowY, boolean right, float open, float a) {
        int elbowX = right ? bx - 10 : bx + w + 10;
        int end = right ? bx : bx + w;
        // The first leg is full at open 0.625. The horizontal leg appears only once it has
        // arrived.
        float k = ease(Math.min(1, open * 1.6f));
        segment(g, ax, ay, ax + (elbowX - ax) * k, ay + (elbowY - ay) * k, a * 0.55f);
        if (k > 0.99f) segment(g, elbowX, elbowY, end, elbowY, a * 0.55f);
    }

    // ------------------------------------------------------------------ ring / projector / scan

    /** ring flattened to a screen-space ellipse, drawn dense at native res */
    static void ring(GuiGraphicsExtractor g, int cx, int cy, float rx, float ry, float a) {
        int gs = gs();
        var pose = g.pose();
        pose.pushMatrix();
        pose.scale(1f / gs, 1f / gs);
        int c = argb(a, TEXT);
        // This gives seven dots per physical pixel of horizontal radius. With rx 15 and gs 2 that
        // is 210 dots.
        int n = Math.round(rx * gs * 7);
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n;
            int px = Math.round((cx + (float) Math.cos(ang) * rx) * gs);
            int py = Math.round((cy + (float) Math.sin(ang) * ry) * gs);
            g.fill(px, py, px + 1, py + 1, c);
        }
        pose.popMatrix();
    }

    /** a pair of projector rings plus a faint vertical glow */
    static void projector(GuiGraphicsExtractor g, int cx, int floorY, float a) {
        ring(g, cx, floorY, 15, 3.2f, a * 0.45f);
        ring(g, cx, floorY, 9, 2f, a * 0.30f);
        for (int i = 0; i < 12; i++) {
            float k = 1 - i / 12f;
            // The bands rise 2 px apart, widening from half-width 4 while their alpha falls from
            // 16a.
            int hw = Math.round(4 + (1 - k) * 10);
            g.fill(cx - hw, floorY - i * 2, cx + hw, floorY - i * 2 + 1, SpaceBackground.argb(Math.round(a * 16 * k), 0xFFFFFF));
        }
    }

    /** hologram pass over a rect: scanlines and a moving bright scan line */
    static void scanlines(GuiGraphicsExtractor g, int x, int y, int w, int h, float t, float a) {
        int gs = gs();
        var pose = g.pose();
        pose.pushMatrix();
        pose.scale(1f / gs, 1f / gs);
        int X0 = (x + 2) * gs, X1 = (x + w - 2) * gs, Y0 = (y + 2) * gs, Y1 = (y + h - 2) * gs;
        for (int yy = Y0; yy < Y1; yy += 3) g.fill(X0, yy, X1, yy + 1, SpaceBackground.argb(Math.round(a * 22), 0));
        // One sweep takes about 1.8 s. The bright trail is 3 GUI px tall and fades upward.
        float scan = (t * 0.55f) % 1;
        int sy = Math.round(Y0 + (Y1 - Y0) * scan), gh = 3 * gs;
        for (int k = 0; k < gh; k++) g.fill(X0, sy - k, X1, sy - k + 1, SpaceBackground.argb(Math.round(a * 40 * (1 - k / (float) gh)), 0xFFFFFF));
        pose.popMatrix();
    }

    // ------------------------------------------------------------------ panels

    static void tag(GuiGraphicsExtractor g, Font font, String s, int x, int y, float a) {
        Modules.smallCaps(g, font, s, x + PAD - 1, y + 4, argb(a * 0.43f, LABEL), false);
    }

    static void title(GuiGraphicsExtractor g, Font font, int x, int y, int w, String name, String right, String sub, float a) {
        glass(g, x, y, w, 26, a);
        // The name types out and is complete once a reaches 1/1.4 ≈ 0.71.
        int chars = Math.round(name.length() * Math.min(1, a * 1.4f));
        g.text(font, name.substring(0, Math.max(0, Math.min(name.length(), chars))), x + PAD, y + 5, argb(a, TEXT), true);
        if (right != null && !right.isEmpty()) g.text(font, right, x + w - PAD - font.width(right), y + 5, argb(a * 0.9f, 0xFFFFFF), true);
        if (sub != null && !sub.isEmpty()) Modules.smallCaps(g, font, sub, x + PAD, y + 15, argb(a * 0.51f, LABEL), false);
    }

    static int titleWidth(Font font, String name, String right, String sub) {
        return Math.max(font.width(name) + (right == null ? 0 : font.width(right) + 12) + 8,
                sub == null ? 0 : Modules.smallCapsWidth(font, sub)) + PAD * 2;
    }

    static int rowsHeight(List<Row> rows) {
        // The -2 trims the spacing under the last row, so 3 rows give 12 + 33 - 2 = 43.
        return PAD * 2 + rows.size() * ROW_H - 2;
    }

    static int rowsWidth(Font font, List<Row> rows) {
        int lw = 0, vw = 0;
        for (Row r : rows) {
            lw = Math.max(lw, Modules.smallCapsWidth(font, r.label()));
            vw = Math.max(vw, font.width(r.value()));
        }
        return lw + vw + 16 + PAD * 2;
    }

    /** holo rows: label left, value right, an optional fill bar beneath */
    static void rows(GuiGraphicsExtractor g, Font font, int x, int y, int w, List<Row> rows, float a, float open) {
        glass(g, x, y, w, rowsHeight(rows), a);
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // Each row lags the one above by about 0.064 of open.
            float ra = a * Math.min(1, Math.max(0, (open * 1.3f - 0.3f) * 3 - i * 0.25f + 0.3f));
            if (ra <= 0.02f) continue;
            int ry = y + PAD + i * ROW_H;
            Modules.smallCaps(g, font, r.label(), x + PAD, ry, argb(ra * 0.59f, LABEL), false);
            g.text(font, r.value(), x + w - PAD - font.width(r.value()), ry, argb(ra * 0.96f, TEXT), false);
            // A negative bar, as the two-argument Row sets, means no bar.
            if (r.bar() >= 0) bar(g, x + PAD, ry + 9, w - PAD * 2, r.bar(), ra);
        }
    }

    static void bar(GuiGraphicsExtractor g, int x, int y, int w, float frac, float a) {
        frac = Math.max(0, Math.min(1, frac));
        g.fill(x, y, x + w, y + 1, argb(a * 0.12f, 0xFFFFFF));
        g.fill(x, y, x + Math.round(w * frac), y + 1, argb(a * 0.67f, TEXT));
    }

    /** height of a boxed list, zero when it is empty */
    static int listHeight(int n, int max) {
        // Five lines with max 4 give 12 + 44 + 8 = 64.
        return n == 0 ? 0 : PAD * 2 + Math.min(max, n) * ROW_H + 8;
    }

    static void list(GuiGraphicsExtractor g, Font font, int x, int y, int w, String heading, List<String> lines, int max, float a) {
        if (lines.isEmpty()) return;
        glass(g, x, y, w, listHeight(lines.size(), max), a);
        Modules.smallCaps(g, font, heading, x + PAD, y + PAD, argb(a * 0.59f, LABEL), false);
        for (int i = 0; i < Math.min(max, lines.size()); i++) {
            // On overflow the last slot counts itself too, so 6 lines with max 4 show three lines
            // and "+3 more".
            String s = i == max - 1 && lines.size() > max ? "+" + (lines.size() - max + 1) + " more" : lines.get(i);
            g.text(font, s, x + PAD, y + PAD + 10 + i * ROW_H, argb(a * 0.92f, TEXT), false);
        }
    }

    // ------------------------------------------------------------------ layout

    /**
     * Anchor panels beside the target's screen position and clamp them to the
     * usable HUD area, leaving the bottom HUD band clear when there is room.
     * Returns {x, y, rightSide?1:0}.
     */
    static int[] place(GuiGraphicsExtractor g, int ax, int ay, int totalW, int totalH, int offX, int offY) {
        int sw = g.guiWidth(), sh = g.guiHeight();
        // The HUD band is reserved only when panel, band and 12 px of margin fit. With sh 240 and
        // totalH 100, 160 ≤ 240, so bottom = 240 - 100 - 6 - 48 = 86.
        int bottom = sh - totalH - PAD - (totalH + HUD_BOTTOM + 12 <= sh ? HUD_BOTTOM : 0);
        int by = Math.max(PAD, Math.min(bottom, ay - offY));
        // side() must run before cut is computed, because it sets the shared static scale that
        // this method, zoom and zoomY all read until the next call.
        boolean right = side(sw, ax + offX, ax - offX - totalW, by, totalW, totalH);
        int bx = right ? ax + offX : ax - offX - totalW;
        // keep one edge fully onscreen — scaling shrinks toward that anchored edge
        int cut = Math.round(totalW * (1 - scale));
        // The unscaled rect may run past the screen by cut on the side that shrinks away. For
        // example, totalW 200 at scale 0.85 gives cut 30.
        bx = Math.max(PAD - (right ? 0 : cut), Math.min(sw - totalW - PAD + (right ? cut : 0), bx));
        return new int[] {bx, by, right ? 1 : 0};
    }

    // ---- clamp-region scaling: oversized panels shrink toward anchored edge ----

    private static final float[] SCALES = {1f, 0.85f, 0.72f, 0.6f};
    /**
     * This is written by side() and read by place, zoom and zoomY, so one layout must finish
     * before the next starts.
     */
    static float scale = 1;

    static boolean side(int sw, int rx, int lx, int by, int w, int h) {
        scale = 1;
        boolean fitR = rx + w < sw - PAD, fitL = lx >= PAD;
        boolean right = fitR || !fitL;
        boolean both = fitR && fitL;
        long best = Long.MAX_VALUE;
        boolean bestRight = right;
        for (float k : SCALES) {
            int kw = Math.round(w * k), kh = Math.round(h * k);
            // A left-side panel keeps its right edge at lx + w, next to the target, so shrinking
            // pulls it away from the left screen edge rather than toward the anchor.
            long here = MakeRoom.overlap(right ? rx : lx + w - kw, by, kw, kh);
            long there = both ? MakeRoom.overlap(right ? lx + w - kw : rx, by, kw, kh) : Long.MAX_VALUE;
            if (here == 0) {
                scale = k;
                return right;
            }
            if (there == 0) {
                scale = k;
                return !right;
            }
            long m = Math.min(here, there);
            // only take a smaller scale when it cuts the overlap by more than a quarter
            if (m * 4 < best * 3) {
                best = m;
                scale = k;
                bestRight = here <= there ? right : !right;
            }
        }
        return bestRight;
    }

    /** scale the following draws (pushed from bx, anchored at left or right edge) */
    static void zoom(GuiGraphicsExtractor g, int bx, int by, int w, boolean right) {
        var pose = g.pose();
        pose.pushMatrix();
        // The push happens before the early return so that every zoom is matched by exactly one
        // pop in unzoom, even when the scale is 1.
        if (scale >= 0.999f) return;
        // The pivot is the edge nearest the target: bx for right-side panels and bx + w for
        // left-side ones.
        float px = right ? bx : bx + w;
        pose.translate(px, by);
        pose.scale(scale, scale);
        pose.translate(-px, -by);
    }

    static void unzoom(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }

    /** y coordinate after zoom (same anchor as zoom) */
    static int zoomY(int by, int y) {
        // This maps y through the same vertical pivot by that zoom uses.
        return Math.round(by + (y - by) * scale);
    }

    /**
     * Draw an entity preview into a screen region. The current GUI pose is
     * baked into the target rect and the model scale.
     */
    static void entity(GuiGraphicsExtractor g, EntityRenderState state, float s, Vector3f off, Quaternionf rot, Quaternionf tilt, int x0, int y0, int x1, int y1) {
        var pose = g.pose();
        Vector2f a = pose.transformPosition(new Vector2f(x0, y0));
        Vector2f b = pose.transformPosition(new Vector2f(x1, y1));
        // Only the horizontal scale of the pose carries into the model size. The corners are
        // pushed through the pose because g.entity takes untransformed screen coordinates.
        float k = pose.m00(); // horizontal scale of the current pose
        g.entity(state, s * k, off, rot, tilt, Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y));
    }

    /** slide offset that eases a module in from the side it sits on */
    static float slide(float open, boolean right) {
        // At open 0 the panel sits 14 px toward the target and slides outward.
        return (1 - ease(open)) * 14 * (right ? -1 : 1);
    }
}
