/*
 * Draws the waypoints as hologram overlays on the HUD. Each frame, draw projects every visible
 * waypoint to the screen through the camera's inverse rotation and a focal length taken from the
 * field of view. It picks the labelled waypoint nearest the crosshair as the focus target and
 * hands it to a shared Holo.Anim. Unfocused waypoints get a compact scaled tag. Once the animation
 * reports the focus as full, that waypoint fades its tag and opens an inspector built from Holo
 * pieces. measureSpeed keeps a smoothed ground speed in static fields between frames, for the
 * extra ETA row.
 */
package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Waypoint Holo. The waypoint labels the {@code waypoints} module draws become hologram
 * panels showing distance, direction, height and estimated travel time, and the waypoint
 * you aim at opens into an inspector: a projector node, a beam of light dropping to its
 * block, the name, the distance falling as you close in, and the nav readouts.
 * <p>
 * Works on top of {@link Waypoints}: it reads the list and its visibility rules without
 * touching them. It is its own module ("waypointholo").
 */
public final class WaypointHolo {

    private WaypointHolo() {}

    /** Sprint/walk speeds (m/s) for the mode ETAs. */
    private static final double WALK = 4.317, SPRINT = 5.612;
    /** Focus radius around the crosshair and projector panel size, in pixels. */
    private static final int FOCUS_R = 40, PROJ = 40;

    /**
     * Focus animation shared across frames. Its target is the waypoint last passed to update, and
     * its open value drives the tag fade-out and the inspector stages.
     */
    private static final Holo.Anim ANIM = new Holo.Anim();
    /** The waypoint the focus panel aims at; its open value is {@code ANIM.open}. */
    private static Waypoints.Wp focusWp;
    /**
     * Distance to the focus waypoint at the moment it became the focus. It is the baseline for the
     * distance row's progress.
     */
    private static double focusDist0;
    /**
     * Last sampled horizontal position and time plus the smoothed speed, all owned by
     * measureSpeed.
     */
    private static double lastX, lastZ, speed;
    private static long lastSample;
    /**
     * Compared by identity only, so that a new level object restarts speed sampling.
     */
    private static Object lastLevel;

    public static Modules.Module module() {
        return new Modules.Module("waypointholo", "Waypoint Holo",
                "Waypoint labels become hologram panels: distance, direction, height and estimated travel time. Aim at one to open it",
                true)
                .flag("eta", true)
                .flag("focus", true);
    }

    public static boolean on() {
        // A failed module lookup counts as off rather than breaking the HUD draw.
        try { return Modules.byId("waypointholo").active(); }
        catch (RuntimeException e) { return false; }
    }

    private static boolean opt(String k) {
        // A failed lookup counts as enabled, the same default both flags are declared with.
        try { return Modules.byId("waypointholo").flag(k); }
        catch (RuntimeException e) { return true; }
    }

    public static void draw(GuiGraphicsExtractor g, Minecraft mc) {
        Modules.Module m = Modules.byId("waypoints");
        // Resetting here means the focus animation restarts from closed the next time waypoints
        // are drawn.
        if (!m.active() || mc.level == null || mc.player == null || Waypoints.LIST.isEmpty()) {
            ANIM.reset();
            return;
        }
        measureSpeed(mc);

        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 cp = cam.position();
        Quaternionf inv = new Quaternionf(cam.rotation()).conjugate();
        int sw = g.guiWidth(), sh = g.guiHeight();
        // Focal length in pixels. For example, sh = 480 and a 70° FOV give 240 / tan 35° ≈ 343, so
        // a point one unit right at depth one lands 343 px right of centre.
        float f = (sh / 2f) / (float) Math.tan(Math.toRadians(McCompat.fov(cam)) / 2.0);
        boolean showDist = m.flag("distance");
        boolean focusOn = opt("focus") && mc.screen == null;
        Font font = PlainFont.get();
        float now = System.nanoTime() / 1e9f;

        // A waypoint is on sight when its projection lands on screen near the crosshair.
        Vector3f v = new Vector3f();
        Waypoints.Wp best = null;
        // One more than 40², so only waypoints projected within 40 px of the centre (squared
        // distance ≤ 1600) can win.
        int bestD = FOCUS_R * FOCUS_R + 1;
        if (focusOn)
            for (Waypoints.Wp w : Waypoints.LIST) {
                if (w.noLabel || !Waypoints.visible(mc, w)) continue;
                int[] p = proj(v, inv, cp, w, sw, sh, f);
                // These are the same 30 px and 12 px margins that tag clamps to, so a clamped edge
                // tag is never picked as aimed at.
                if (p == null || p[0] < 30 || p[0] > sw - 30 || p[1] < 12 || p[1] > sh - 12) continue;
                int dx = p[0] - sw / 2, dy = p[1] - sh / 2, d = dx * dx + dy * dy;
                if (d < bestD) { bestD = d; best = w; }
            }
        // Drops the animation at once if its waypoint was removed, unlabelled or hidden, rather
        // than letting it keep animating a stale target.
        if (ANIM.target instanceof Waypoints.Wp tw && (!Waypoints.LIST.contains(tw) || tw.noLabel || !Waypoints.visible(mc, tw)))
            ANIM.reset();
        // The inspector is only used when update reports true and the target is a waypoint.
        boolean full = ANIM.update(best) && ANIM.target instanceof Waypoints.Wp;
        Waypoints.Wp fw = full ? (Waypoints.Wp) ANIM.target : null;
        // Re-baselines the progress only when the focused waypoint changes, so the bar grows as
        // the player closes in on the same target.
        if (fw != focusWp) { focusWp = fw; focusDist0 = fw == null ? 0 : Waypoints.distance(mc, fw); }

        // The waypoints out of focus keep their compact projected tag.
        for (Waypoints.Wp w : Waypoints.LIST) {
            if (w.noLabel || !Waypoints.visible(mc, w)) continue;
            int[] p = proj(v, inv, cp, w, sw, sh, f);
            if (p == null) continue;
            // The focused waypoint's tag fades out as the inspector opens, and is skipped once it
            // is nearly invisible.
            float a = w == fw ? 1f - ANIM.open : 1f;
            if (a <= 0.02f) continue;
            tag(g, font, w, p[0], p[1], sw, sh,
                    showDist ? Waypoints.distText(Waypoints.distance(mc, w)) : null, now, a);
        }

        if (fw != null) {
            int[] p = proj(v, inv, cp, fw, sw, sh, f);
            if (p != null) holo(g, mc, font, fw, p[0], p[1], showDist);
        }
    }

    /** Projects a waypoint to screen pixels; null when it is behind the camera. */
    private static int[] proj(Vector3f v, Quaternionf inv, Vec3 cp, Waypoints.Wp w, int sw, int sh, float f) {
        // Aims at the block's horizontal centre and one and a half blocks above its base.
        v.set((float) (w.x + 0.5 - cp.x), (float) (w.y + 1.5 - cp.y), (float) (w.z + 0.5 - cp.z));
        inv.transform(v);
        // After the inverse rotation the camera looks down −z. Points behind it, or closer than
        // 0.3 in depth, are rejected to avoid a divide-by-near-zero blow-up.
        if (v.z > -0.3f) return null;
        // Perspective divide. Screen y is negated because GUI y grows downward.
        return new int[]{Math.round(sw / 2f + v.x / -v.z * f), Math.round(sh / 2f - v.y / -v.z * f)};
    }

    private static void tag(GuiGraphicsExtractor g, Font font, Waypoints.Wp w, int px, int py,
                             int sw, int sh, String dist, float now, float a) {
        // Tag scale: a size of 100 draws at 1:1.
        float k = w.size / 100f;
        // Each waypoint gets a flicker phase offset from its identity hash, in 0..1023 steps of
        // 0.37 s, so tags do not flicker in unison.
        float fl = Holo.flicker(now + (System.identityHashCode(w) & 1023) * 0.37f);
        a *= fl;

        boolean onScreen = px >= 30 && px <= sw - 30 && py >= 12 && py <= sh - 12;
        if (onScreen) {
            // Scope corners and a dot on the waypoint itself.
            int R = Math.max(2, Math.round(3.5f * k)), L = Math.max(1, Math.round(2f * k));
            int c = Holo.argb(a * 0.8f, 0xF4F5F8);
            for (int sx = -1; sx <= 1; sx += 2)
                for (int sy = -1; sy <= 1; sy += 2) {
                    int x = px + sx * R, y = py + sy * R;
                    g.fill(Math.min(x, x - sx * L), y, Math.max(x, x - sx * L) + 1, y + 1, c);
                    g.fill(x, Math.min(y, y - sy * L), x + 1, Math.max(y, y - sy * L) + 1, c);
                }
            g.fill(px, py, px + 1, py + 1, Holo.argb(a, 0xFFFFFF));
        }

        int nw = font.width(w.name), dw = dist == null ? 0 : font.width(dist);
        // Width in unscaled pixels: padding, colour marker, name and optional distance. The pose
        // scale below enlarges it by k.
        int pad = 5, gap = 6, marker = 3, tw = pad + marker + 3 + nw + (dist == null ? 0 : gap + dw) + 6;
        int th = 14;
        // Centres the tag above the point. Clamping keeps tags for off-screen projections pinned
        // to the screen edge.
        int cx = px, cy = Math.round(py - 6 * k - th * k / 2f);
        cx = Math.max(30, Math.min(sw - 30, cx));
        cy = Math.max(12, Math.min(sh - 12, cy));
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.scale(k, k);
        int x0 = -tw / 2, y0 = -th / 2;
        Holo.glass(g, x0, y0, tw, th, a * 0.92f);
        g.fill(x0 + pad, -1, x0 + pad + marker, 2, Holo.argb(a, w.rgb));
        g.text(font, w.name, x0 + pad + marker + 3, -4, Holo.argb(a, 0xF4F5F8), false);
        if (dist != null)
            g.text(font, dist, x0 + pad + marker + 3 + nw + gap, -4, Holo.argb(a * 0.7f, 0xC9CBD2), false);
        pose.popMatrix();
    }

    /** The inspector hologram, screen-anchored next to the waypoint you aim at. */
    private static void holo(GuiGraphicsExtractor g, Minecraft mc, Font font, Waypoints.Wp w,
                              int ax, int ay, boolean showDist) {
        LocalPlayer pl = mc.player;
        double dist = Waypoints.distance(mc, w);
        double dx = w.x + 0.5 - pl.getX(), dz = w.z + 0.5 - pl.getZ();
        double hd = Math.sqrt(dx * dx + dz * dz);
        double dy = w.y - pl.getY();
        // atan2(dx, −dz) gives 0° for −z (north) and 90° for +x (east).
        double bearing = norm360(Math.toDegrees(Math.atan2(dx, -dz))); // compass bearing, 0 = north
        // Adding 180 puts the player's yaw on the same 0..360 scale as the bearing.
        double facing = norm360(pl.getYRot() + 180.0F);                // the view direction
        // Folded into (−180, 180] below. For example, bearing 30 and facing 350 give −320, which
        // folds to 40, shown as "right 40°".
        double rel = bearing - facing;
        while (rel > 180) rel -= 360;
        while (rel <= -180) rel += 360;
        // Taking % 360 after rounding turns a bearing of 359.6 into 0° instead of 360°.
        String dir = hd < 0.8 ? "here" : compass(bearing) + " " + Math.round(bearing) % 360 + "\u00B0";
        String relS = hd < 0.8 ? "-"
                : Math.abs(rel) <= 8 ? "ahead"
                : Math.abs(rel) >= 165 ? "behind"
                : (rel < 0 ? "left " : "right ") + Math.round(Math.abs(rel)) + "\u00B0";
        String height = Math.abs(dy) < 1 ? "level"
                : dy > 0 ? "+" + Math.round(dy) + " m above" : Math.round(-dy) + " m below";

        List<Holo.Row> rows = new ArrayList<>();
        rows.add(new Holo.Row("distance", Holo.meters(dist),
                focusDist0 > 1 ? (float) Math.max(0, 1 - dist / focusDist0) : -1));
        rows.add(new Holo.Row("direction", dir));
        rows.add(new Holo.Row("turn", relS));
        rows.add(new Holo.Row("height", height));
        rows.add(new Holo.Row("horizontal", Holo.meters(hd)));
        if (opt("eta")) {
            // Whole seconds rounded up. For 100 m horizontal, walking gives ceil(23.2) = 24 s and
            // sprinting gives ceil(17.8) = 18 s.
            rows.add(new Holo.Row("eta walking", Holo.time((int) Math.ceil(hd / WALK))));
            rows.add(new Holo.Row("eta sprinting", Holo.time((int) Math.ceil(hd / SPRINT))));
            // The row for the measured speed only appears while the player moves faster than 1
            // m/s.
            if (speed > 1.0)
                rows.add(new Holo.Row("eta at " + String.format(Locale.ROOT, "%.1f", speed) + " m/s",
                        Holo.time((int) Math.ceil(hd / speed))));
        }
        String right = showDist ? Waypoints.distText(dist) : null;
        String sub = w.x + " " + w.y + " " + w.z + "  " + dimName(w.dim);
        int infoW = Math.min(240,
                Math.max(Holo.titleWidth(font, w.name, right, sub), Holo.rowsWidth(font, rows)));
        int rowsH = Holo.rowsHeight(rows);
        int totalW = PROJ + 4 + infoW;
        int totalH = 30 + rowsH;
        // place returns the panel origin and a side flag. When the flag is 1 the projector sits on
        // the left and the info on the right, otherwise they swap.
        int[] pl0 = Holo.place(g, ax, ay, totalW, totalH, PROJ, 46);
        int bx = pl0[0], by = pl0[1];
        boolean right0 = pl0[2] == 1;

        float open = ANIM.open, t = ANIM.t(), A = ANIM.alpha();
        float slide = Holo.slide(open, right0);
        // Reticle and leader draw before the zoom, fixed: the content slides in from them.
        Holo.reticle(g, ax, ay, t, A);
        Holo.leader(g, ax, ay, bx, totalW, Holo.zoomY(by, by + 13), right0, open, A);
        // Must be paired with the unzoom at the end of this method.
        Holo.zoom(g, bx, by, totalW, right0);
        int hx = Math.round((right0 ? bx : bx + infoW + 4) + slide);
        int ix = Math.round((right0 ? bx + PROJ + 4 : bx) + slide);

        // The stages start 0.08 apart, so the projector, title and rows appear in turn as the
        // panel opens.
        float a1 = ANIM.stage(0);
        if (a1 > 0.02f) projector(g, font, w, hx, by, t, a1);
        float a2 = ANIM.stage(0.08f);
        if (a2 > 0.02f) Holo.title(g, font, ix, by, infoW, w.name, right, sub, a2);
        float a3 = ANIM.stage(0.16f);
        if (a3 > 0.02f) Holo.rows(g, font, ix, by + 26 + 4, infoW, rows, a3, open);
        Holo.unzoom(g);
    }

    private static void projector(GuiGraphicsExtractor g, Font font, Waypoints.Wp w, int x, int y,
                                   float t, float a) {
        Holo.glass(g, x, y, PROJ, PROJ, a);
        int cx = x + PROJ / 2, floor = y + PROJ - 8;
        Holo.projector(g, cx, floor, a * 0.8f);
        // The light dropping to the block: the waypoint beam rebuilt as a light column.
        float pulse = 0.75f + 0.25f * (float) Math.sin(t * 4f);
        int top = y + 11;
        // A two-pixel core over a faint four-pixel glow, ending in a white base at the floor.
        g.fill(cx - 1, top, cx + 1, floor, Holo.argb(a * 0.85f * pulse, w.rgb));
        g.fill(cx - 2, top, cx + 2, floor, Holo.argb(a * 0.25f * pulse, w.rgb));
        g.fill(cx - 2, floor - 1, cx + 2, floor + 1, Holo.argb(a, 0xFFFFFF));
        Holo.scanlines(g, x, y, PROJ, PROJ, t, a);
        Holo.tag(g, font, "nav", x, y, a);
    }

    /** The player's ground speed in m/s, sampled at most every 0.2 s and smoothed. */
    private static void measureSpeed(Minecraft mc) {
        LocalPlayer p = mc.player;
        long now = System.nanoTime();
        // On the first call or a level change, sampling restarts from the current position with
        // zero speed.
        if (lastLevel != mc.level || lastSample == 0) {
            lastLevel = mc.level; lastSample = now; lastX = p.getX(); lastZ = p.getZ(); speed = 0;
            return;
        }
        float el = (now - lastSample) / 1e9f;
        // Samples are at least 0.2 s apart, so per-frame jitter does not feed the estimate.
        if (el < 0.2f) return;
        double dx = p.getX() - lastX, dz = p.getZ() - lastZ;
        double d = Math.sqrt(dx * dx + dz * dz);
        lastSample = now; lastX = p.getX(); lastZ = p.getZ();
        if (el > 2 || d > 60) { speed = 0; return; } // too long a gap or too far a jump
        // Exponential smoothing at 0.35 per sample. From 0, a steady 5.6 m/s reads 1.96 after one
        // sample.
        speed += (d / el - speed) * 0.35;
        // Snaps tiny residual speeds to zero so the estimate settles when the player stops.
        if (speed < 0.05) speed = 0;
    }

    private static double norm360(double d) {
        // Java's % keeps the sign, so −30 becomes 330 after the correction.
        d %= 360.0;
        return d < 0 ? d + 360.0 : d;
    }

    private static String compass(double b) {
        String[] n = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Rounds to the nearest 45° sector. 350° gives round(7.78) = 8, and % 8 maps that back to
        // "N".
        return n[(int) Math.round(b / 45.0) % 8];
    }

    private static String dimName(String dim) {
        if (dim == null) return "";
        // Drops any namespace prefix and a leading "the_", so "minecraft:the_nether" gives
        // "nether". Without a colon the whole id is kept.
        String s = dim.substring(dim.indexOf(':') + 1);
        return s.startsWith("the_") ? s.substring(4) : s;
    }
}
