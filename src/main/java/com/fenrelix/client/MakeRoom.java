package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.resources.Identifier;

/**
 * Hides our HUD boxes while a vanilla overlay lies on them. The player list, boss bars, titles, the
 * scoreboard, the action bar, chat, subtitles, status effects and the held item name are each
 * wrapped through Fabric's replaceElement so the area they draw is recorded. Which overlays count is
 * chosen by the module's flags.
 */
public final class MakeRoom {
    private MakeRoom() {
    }

    /** The vanilla overlays worth avoiding, keyed by module flag. */
    private static final Object[][] WATCH = {
            {"tab", VanillaHudElements.PLAYER_LIST},
            {"boss", VanillaHudElements.BOSS_BAR},
            {"title", VanillaHudElements.TITLE_AND_SUBTITLE},
            {"score", VanillaHudElements.SCOREBOARD},
            {"action", VanillaHudElements.OVERLAY_MESSAGE},
            {"vchat", VanillaHudElements.CHAT},
            {"subs", VanillaHudElements.SUBTITLES},
            {"effects", VanillaHudElements.MOB_EFFECTS},
            {"itemname", VanillaHudElements.HELD_ITEM_TOOLTIP},
    };

    private static boolean recording;
    /**
     * These are the running bounds of the current recording. They are empty while x1 <= x0.
     */
    private static int x0, y0, x1, y1;
    /**
     * Each recorded rectangle is padded by 2 px on every side.
     */
    private static final int GAP = 2;
    /** Bounds of the enabled overlays, until clear() is called. */
    private static final List<int[]> RECTS = new ArrayList<>();
    /** Bounds of every watched overlay and measured element, enabled or not, up to 64 per frame. */
    private static final List<int[]> ALL = new ArrayList<>();
    /** Extra rectangles that overlap() counts as well. */
    static final List<int[]> DEV = new ArrayList<>();

    /** The module whose flags pick which overlays to watch. */
    public static Modules.Module module() {
        Modules.Module m = new Modules.Module("makeroom", "Make Room",
                "Your HUD boxes hide while the player list (Tab), a boss bar, a title or another Minecraft overlay lies on them", true);
        // Every watched overlay is enabled by default.
        for (Object[] w : WATCH) m.flag((String) w[0], true);
        return m;
    }

    /** Wrap each watched overlay so we learn where it draws. */
    public static void hook() {
        for (Object[] w : WATCH) {
            String key = (String) w[0];
            HudElementRegistry.replaceElement((Identifier) w[1], orig -> (g, tracker) -> {
                // The flag is read before drawing. The bounds always go into ALL, but into RECTS
                // only when the overlay is enabled.
                boolean on = on(key);
                recording = true;
                // The bounds are reset to inverted extremes, so an overlay that draws nothing
                // leaves them empty and records nothing.
                y0 = x0 = Integer.MAX_VALUE;
                y1 = x1 = Integer.MIN_VALUE;
                try {
                    orig.extractRenderState(g, tracker);
                } finally {
                    recording = false;
                    if (x1 > x0 && y1 > y0) {
                        int[] r = {x0 - GAP, y0 - GAP, x1 + GAP, y1 + GAP};
                        // The cap keeps ALL at 64 entries at most until endFrame(). RECTS has no
                        // cap and only empties on clear().
                        if (ALL.size() < 64) ALL.add(r);
                        if (on) RECTS.add(r);
                    }
                }
            });
        }
    }

    private static boolean on(String key) {
        Modules.Module m = Modules.byId("makeroom");
        return m.active() && m.flag(key);
    }

    /**
     * Run a draw action and record the area it covered into this frame's bounds, restoring any
     * recording already in progress afterwards.
     */
    public static void measure(Runnable draw) {
        boolean was = recording;
        // The outer recording is saved and restored, so measure() can nest inside an overlay. The
        // measured area goes only to ALL and never widens the outer bounds.
        int sx0 = x0, sy0 = y0, sx1 = x1, sy1 = y1;
        recording = true;
        y0 = x0 = Integer.MAX_VALUE;
        y1 = x1 = Integer.MIN_VALUE;
        try {
            draw.run();
        } finally {
            if (x1 > x0 && y1 > y0 && ALL.size() < 64) ALL.add(new int[]{x0 - GAP, y0 - GAP, x1 + GAP, y1 + GAP});
            recording = was;
            x0 = sx0;
            y0 = sy0;
            x1 = sx1;
            y1 = sy1;
        }
    }

    // -- external api --

    /** True while bounds are being recorded, so a mixin can report what gets drawn. */
    public static boolean recording() {
        return recording;
    }

    /** Widen the bounds being recorded. */
    public static void grow(ScreenRectangle r) {
        // A null or empty rectangle leaves the bounds unchanged.
        if (r == null || r.width() <= 0 || r.height() <= 0) return;
        x0 = Math.min(x0, r.left());
        y0 = Math.min(y0, r.top());
        x1 = Math.max(x1, r.right());
        y1 = Math.max(y1, r.bottom());
    }

    /** Whether a box intersects any enabled overlay's bounds. */
    public static boolean covered(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return false;
        for (int[] r : RECTS) {
            // The comparisons are strict, so a box that only touches an edge is not covered.
            if (x < r[2] && x + w > r[0] && y < r[3] && y + h > r[1]) return true;
        }
        return false;
    }

    /** How much of a box lies on the recorded rectangles, in square pixels. */
    public static long overlap(int x, int y, int w, int h) {
        long total = 0;
        for (int[] r : DEV) {
            // Overlapping rectangles are each counted. For example, a box at 0,0 sized 10x10
            // against {5,5,20,20} adds 25.
            int ox = Math.min(x + w, r[2]) - Math.max(x, r[0]);
            int oy = Math.min(y + h, r[3]) - Math.max(y, r[1]);
            // The cast to long keeps large areas from overflowing int.
            if (ox > 0 && oy > 0) total += (long) ox * oy;
        }
        for (int[] r : ALL) {
            int ox = Math.min(x + w, r[2]) - Math.max(x, r[0]);
            int oy = Math.min(y + h, r[3]) - Math.max(y, r[1]);
            if (ox > 0 && oy > 0) total += (long) ox * oy;
        }
        return total;
    }

    /** Forget the enabled overlays' bounds. */
    public static void clear() {
        RECTS.clear();
    }

    /** Forget this frame's bounds of all overlays and measured elements. */
    public static void endFrame() {
        ALL.clear();
    }
}
