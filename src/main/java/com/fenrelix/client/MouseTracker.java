package com.fenrelix.client;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

/**
 * Mouse tracker: a small box that tracks camera turning (dx/dy), with optional L/R
 * click fields. Motion is only picked up in-world while no screen is open.
 */
final class MouseTracker {
    private MouseTracker() {}

    static final int BOX = 60;
    static final int GAP = 2;
    static final int BTN_H = 12;
    // Smoothed trail of recent motion deltas (newest last).
    private static final ArrayDeque<float[]> TRAIL = new ArrayDeque<>();
    private static float lyaw, lpitch, mdx, mdy;
    private static boolean seeded;

    /** Once per client tick while active: smooth the mouse delta into the trail. */
    static void tick(Minecraft mc) {
        Modules.Module m = Modules.byId("mousetrack");
        // Resetting here makes the next active tick re-seed the angles, so a turn made while off
        // or without a player never shows up as one big jump.
        if (m == null || !m.active() || mc.player == null) { seeded = false; TRAIL.clear(); return; }
        float yaw = mc.player.getYRot(), pitch = mc.player.getXRot();
        float dx = 0, dy = 0;
        // No motion while a screen is open — your cursor's free there anyway.
        if (seeded && mc.screen == null) {
            // Wrapping keeps a turn across the seam small: from 179 to -179 the raw difference is
            // -358, which wraps to 2.
            dx = Mth.wrapDegrees(yaw - lyaw);
            dy = pitch - lpitch;
        }
        // The last angles update even while a screen is open, so closing it does not replay the
        // turning done meanwhile.
        lyaw = yaw; lpitch = pitch; seeded = true;
        // Exponential smoothing closes 35% of the gap each tick; a steady 10 degree turn gives
        // 3.5, then 5.775.
        mdx += (dx - mdx) * 0.35f;
        mdy += (dy - mdy) * 0.35f;
        TRAIL.addLast(new float[] { mdx, mdy });
        // Clamped to 0..40, plus one for the head dot; a setting of 0 keeps only the head.
        int keep = Math.max(0, Math.min(40, m.num("Trail"))) + 1;
        while (TRAIL.size() > keep) TRAIL.removeFirst();
    }

    /** Canvas size: the square, plus the L/R strip when buttons are on. */
    static int[] size(Modules.Module m) {
        return new int[] { BOX, m.flag("buttons") ? BOX + GAP + BTN_H : BOX };
    }

    static void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Modules.Module m) {
        int s = BOX;
        if (m.o.bg > 0) Modules.hudBox(g, 0, 0, s, s, m);
        g.outline(0, 0, s, s, 0x33FFFFFF);
        // Center crosshair lines so you can tell where "still" is.
        g.fill(s / 2, 2, s / 2 + 1, s - 2, 0x22FFFFFF);
        g.fill(2, s / 2, s - 2, s / 2 + 1, 0x22FFFFFF);

        int rgb = Modules.rgb(m);
        // Sensitivity is clamped to 10..200, giving 0.16 to 3.2 pixels per degree.
        float k = 1.6f * Math.max(10, Math.min(200, m.num("Sensitivity"))) / 100f; // pixels per degree
        int n = TRAIL.size(), i = 0;
        for (float[] p : TRAIL) {
            // The offset is clamped to plus or minus 26 so every dot stays 4 px inside the 60 px
            // box.
            int px = s / 2 + Math.round(Math.max(-s / 2f + 4, Math.min(s / 2f - 4, p[0] * k)));
            int py = s / 2 + Math.round(Math.max(-s / 2f + 4, Math.min(s / 2f - 4, p[1] * k)));
            boolean head = (i == n - 1);
            int sz = head ? 4 : 2;
            // Older dots fade; the cap at 0xE6 keeps the trail below the fully opaque head.
            int a = head ? 0xFF : Math.min(0xE6, 0x1E + (int) (0xC8 * (i + 1) / (float) n));
            g.fill(px - sz / 2, py - sz / 2, px - sz / 2 + sz, py - sz / 2 + sz, (a << 24) | rgb);
            i++;
        }

        if (!m.flag("buttons")) return;
        // Real button state only while no screen is open.
        boolean inGame = mc.screen == null;
        boolean l = inGame && mc.mouseHandler.isLeftPressed();
        boolean r = inGame && mc.mouseHandler.isRightPressed();
        // Each field is 29 px wide, which leaves the GAP column between L and R.
        int w = (s - GAP) / 2, y = s + GAP;
        field(g, f, 0, y, w, "L", l, m);
        field(g, f, s - w, y, w, "R", r, m);
    }

    private static void field(GuiGraphicsExtractor g, Font f, int x, int y, int w, String label,
                              boolean down, Modules.Module m) {
        int bg = down ? 0xCCE8ECF2
                : (m.o.bg > 0 ? Modules.argb(Math.round(m.o.bg * 2.55f), 0x000000) : 0);
        if (bg != 0) g.fill(x, y, x + w, y + BTN_H, bg);      // field lights up when held
        g.outline(x, y, w, BTN_H, down ? 0xFFFFFFFF : 0x33FFFFFF);
        String t = Modules.toSmallCaps(label);
        g.text(f, t, x + (w - f.width(t)) / 2, y + 2, down ? 0xFF15171B : 0xFFE8ECF2, false);
    }
}
