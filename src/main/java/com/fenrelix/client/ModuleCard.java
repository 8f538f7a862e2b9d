package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * Card layout for the client menu: name and ON/OFF state on top, the
 * description below, and a bottom row with badges, the gear or OPEN button
 * and a small credit line.
 */
final class ModuleCard {
    private ModuleCard() {
    }

    // pixel glyphs, 'X' = pixel
    private static final String[] GEAR = {
            "...XXX...",
            ".X.XXX.X.",
            "..XXXXX..",
            "XXXX.XXXX",
            "XXX...XXX",
            "XXXX.XXXX",
            "..XXXXX..",
            ".X.XXX.X.",
            "...XXX..."};
    private static final String[] CHEV = {
            "X..",
            ".X.",
            "..X",
            ".X.",
            "X.."};

    private static final int SOFT = 0xC8F5F5F7; // secondary text
    private static final int FAINT = 0x66F5F5F7; // quiet OFF label
    private static final int PAD = 6;
    private static final int EDGE = 6;

    /** Card height: big cards stay taller for a second line. */
    static int height(boolean big) {
        return big ? 42 : 36;
    }

    /** The gear is a sub-hit-area: only its glyph opens the module's own page. */
    static boolean onGear(int x, int y, int w, int h, double mx, double my) {
        // Hit area is 18x18 px around the 9x9 gear that draw places at (x+w-15, y+h-13). Move both
        // together.
        return mx >= x + w - 21 && mx < x + w - 3 && my >= y + h - 19 && my < y + h - 1;
    }

    /** NEW badge = either on an unseen new feature, or on a category
     *  holding an unseen new child. */
    private static boolean showNew(Modules.Module m) {
        // Only direct children are checked, not deeper levels.
        if (m.isNew && !m.seenNew) return true;
        for (Modules.Module c : m.children) {
            if (c.isNew && !c.seenNew) return true;
        }
        return false;
    }

    /**
     * Draw one card. {@code big} = the taller card with more room for the
     * description. A group card shows a status dot and an OPEN button, a
     * single module its ON/OFF label and a gear.
     */
    static void draw(GuiGraphicsExtractor g, Font font, Modules.Module m,
                     int x, int y, int w, int h, int mx, int my, boolean hover, boolean big) {
        // forced on wins over locked; a locked module shows as off
        String reason = Modules.blocked(m.id);
        String force = Modules.forced(m.id);
        boolean locked = force != null || m.locked() || reason != null;
        // The stored m.enabled is left as is; a lock only changes what is shown here.
        boolean on = force != null || (m.enabled && !locked);

        if (MenuScreen.fresh(m)) GlassKit.cardNew(g, x, y, w, h, hover);
        else GlassKit.card(g, x, y, w, h, hover, on);

        int right = x + w - PAD;
        int sh = 10;
        int top = y + (big ? 5 : 4);

        // ── top right: state ──
        int ny = top + (sh - 8) / 2 + 1; // text baseline row for the small caps (8px tall)
        int ex; // right limit for the name text
        if (m.group) {
            // category: status dot + ON/OFF
            String st = on ? "ON" : "OFF";
            int tw = Modules.smallCapsWidth(font, st);
            int d = 6;
            // The dot sits 3 px left of the label. For a 12 px label, ex = right - 21.
            ex = right - tw - 3 - d;
            int dy = top + (sh - d) / 2;
            if (on) {
                Glass.metal(g, ex, dy, d, d, d / 2f, SpaceBackground.argb(235, 0xE4E6EC));
            } else {
                Glass.tint(g, ex, dy, d, d, d / 2f, SpaceBackground.argb(170, GlassKit.dark()));
                Glass.draw(g, ex, dy, d, d, d / 2f, 0f, -1f, 1f, 1.2f);
            }
            Modules.smallCaps(g, font, st, ex + d + 3, ny, on ? Modules.WHITE : FAINT, false);
        } else {
            if (on) {
                // glass tint + ring over the whole card while on
                float r = Math.min(12f, Math.min(w, h) / 2f);
                Glass.tint(g, x, y, w, h, r, SpaceBackground.argb(hover ? 120 : 95, 0x30D158));
                Glass.draw(g, x, y, w, h, r, GlassKit.hover(x, y, hover), -1f, 1f, 1.4f);
            }
            String st = on ? "ON" : "OFF";
            int tw = Modules.smallCapsWidth(font, st);
            ex = right - tw;
            // status reads in small caps too, bright green ON / faint OFF
            Modules.smallCaps(g, font, st, ex, ny, on ? 0xFFB8FFC8 : FAINT, false);
        }

        if (locked) {
            // The lock takes 9 px left of the state, so the name gets less room.
            ex -= 9;
            GroupScreen.drawLock(g, ex, top + (sh - 7) / 2, 0xCCF5F5F7);
        }
        int nx = x + PAD;
        // category icon left of the name
        if (m.icon != null && m.group) {
            GroupScreen.icon(g, m.icon, x + 5, top + sh / 2 - 8);
            nx = x + 25;
        }
        // name, cut to the room left of the state
        String nm = font.plainSubstrByWidth(Modules.toSmallCaps(m.name), Math.max(0, ex - 2 - nx));
        g.text(font, nm, nx, ny, Modules.WHITE);

        // ── description (row 2) ──
        String line = (force != null) ? force : m.desc;
        // height() gives 36 or 42, so cards sized by it always get a description.
        if ((big || h >= 32) && !line.isEmpty()) {
            String sc = Modules.toSmallCaps(line);
            // trim one character at a time until it fits the card width
            for (String fit = sc;; fit = fit.substring(0, fit.length() - 1)) {
                if (fit.length() <= 1) break;
                if (tiny(g, font, fit, x + PAD, y + (big ? 24 : 21), SOFT, w - 2 * PAD, false) != 0) break;
            }
        }

        // ── bottom row: [NEW] [PLUS] [in <category>] ...note... + tiny credit ──
        // one row, graceful degradation: whatever doesn't fit is simply not drawn
        int by = y + h - 12;
        int rx;
        if (m.group) {
            // OPEN button at the bottom-right
            String bl = "OPEN";
            // 6 px left pad, 3 px gap, 3 px chevron, and 5 px to spare on the right.
            int bw = Modules.smallCapsWidth(font, bl) + 17;
            int bxx = right - bw, bby = y + h - 14;
            GlassKit.button(g, bxx, bby, bw, 12, hover);
            Modules.smallCaps(g, font, bl, bxx + 6, bby + 2, Modules.WHITE, false);
            pixels(g, CHEV, bxx + 6 + Modules.smallCapsWidth(font, bl) + 3, bby + 4, hover ? 0xFFFFFFFF : 0xCCF5F5F7);
            // rx is the right limit for the bottom-row items, 4 px left of the button.
            rx = bxx - 4;
        } else {
            int gxx = x + w - PAD - 9, gyy = y + h - 13;
            pixels(g, GEAR, gxx, gyy, hover && onGear(x, y, w, h, mx, my) ? 0xFFFFFFFF : hover ? 0xCCF5F5F7 : 0x99F5F5F7);
            rx = gxx - 4;
        }
        int lx = x + PAD;
        if (showNew(m)) {
            int bw = Modules.smallCapsWidth(font, "NEW") + 8;
            // The badge is either drawn whole or skipped; it is never clipped.
            if (lx + bw <= rx) {
                GroupScreen.badge(g, font, lx, y + h - 14);
                lx += bw + 4;
            }
        }
        if (m.plus) {
            int pw = Modules.smallCapsWidth(font, "PLUS");
            if (lx + pw <= rx) {
                Modules.smallCaps(g, font, "PLUS", lx, by, SOFT, false);
                lx += pw + 5;
            }
        }
        // Only tried with room for "in " plus 12 px, then cut to the room left.
        if (m.parent != null && rx - lx >= font.width("in ") + 12) {
            String in = font.plainSubstrByWidth("in " + m.parent.name, rx - lx);
            g.text(font, in, lx, by, SOFT, false);
            lx += font.width(in) + 5;
        }
        // SpearDash carries a red warning on its label line
        if ("speardash".equals(m.id)) {
            // tiny returns 0 when the warning doesn't fit, so lx then moves only by the 4 px gap.
            lx += tiny(g, font, Modules.toSmallCaps("WARN: ban you on server!"), lx, y + h - 5, 0xFFFF5555, rx - lx, false) + 4;
        }
        // credit line, right-aligned, half size
        drawBy(g, font, rx, y + h - 5, rx - lx);
    }

    /**
     * Tooltip body: plain description (or the name), prefixed with the forced
     * or server-blocked reason, then a line telling how many parts a category
     * has or which category a part belongs to.
     */
    static String tip(Modules.Module m) {
        String d = m.desc.isEmpty() ? m.name : m.desc;
        String reason = Modules.blocked(m.id);
        String force = Modules.forced(m.id);
        // A forced reason takes precedence over a server block.
        if (force != null) d = force + " – can't be switched off\n" + d;
        else if (reason != null) d = "Disabled by server – " + reason + "\n" + d;
        if (m.group) {
            d = d + "\n" + m.children.size() + " parts – click to open";
        } else if (m.parent != null) {
            d = d + "\nPart of " + m.parent.name + " – gear opens it there";
        }
        return d;
    }

    /** ON track colour; the default green is swapped for a light grey. */
    private static int onTrack() {
        // Compares the exact default value, so any other custom colour is used as is.
        return Theme.on == Theme.DEF_ON ? 0xE4E6EC : Theme.on;
    }
    /** OFF knob colour; white is swapped for a light grey. */
    private static int offKnob() {
        return Theme.off == 0xFFFFFF ? 0xE4E6EC : Theme.off;
    }

    /**
     * Small switch: a track with a knob, right when on, left when off.
     * {@code hover} 0..1 and {@code a} 0..1 for the hover glow and fade.
     */
    static void toggle(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean on, float hover, float a) {
        int k = h - 2;
        // The knob is a (h-2) px square with a 1 px inset, on the right when on.
        int kx = on ? x + w - k - 1 : x + 1;
        // chrome: ON is a metal track, OFF is dark glass; both get the glass ring and a metal knob.
        if (Theme.chrome()) {
            if (on) Glass.metal(g, x, y, w, h, h / 2f, SpaceBackground.argb(Math.round(a * 235f), 0x3A3A40));
            else Glass.tint(g, x, y, w, h, h / 2f, SpaceBackground.argb(Math.round(a * 235f), 0x000000));
            Glass.draw(g, x, y, w, h, h / 2f, hover, -1f, a, on ? 1.2f : 0.8f);
            Glass.metal(g, kx, y + 1, k, k, k / 2f,
                    SpaceBackground.argb(Math.round(a * 255f), on ? (Theme.on == Theme.DEF_ON ? 0xE4E4E8 : Theme.on) : 0x8A8A90));
            return;
        }
        Glass.tint(g, x, y, w, h, h / 2f, SpaceBackground.argb(Math.round(a * (on ? 225 : 140)), on ? onTrack() : 0x0A0B0F));
        Glass.draw(g, x, y, w, h, h / 2f, hover, -1f, a, on ? 0.6f : 1.1f);
        Glass.tint(g, kx, y + 1, k, k, k / 2f, SpaceBackground.argb(Math.round(a * 255f), on ? 0x16171C : offKnob()));
    }

    private static void pixels(GuiGraphicsExtractor g, String[] p, int x, int y, int color) {
        for (int r = 0; r < p.length; r++) {
            for (int c = 0; c < p[r].length(); c++) {
                // Only 'X' cells are drawn, so rows may differ in length.
                if (p[r].charAt(c) == 'X') g.fill(x + c, y + r, x + c + 1, y + r + 1, color);
            }
        }
    }

    /** The credit line of the module cards — half size, faint. Via {@link #tiny}, a matrix scale. */
    private static void drawBy(GuiGraphicsExtractor g, Font font, int x, int y, int room) {
        tiny(g, font, Modules.toSmallCaps("by no way client"), x, y, 0x59F5F5F7, room, true);
    }

    /**
     * Draw {@code t} at about half the body font size, snapped to the GUI
     * scale, through a pushed matrix. {@code x} is the left edge, or the right
     * edge when {@code right}; {@code y} is the bottom of the glyphs.
     * Returns pixels used, 0 = nothing drawn because it didn't fit {@code room}.
     */
    private static int tiny(GuiGraphicsExtractor g, Font font, String t, int x, int y, int color, int room, boolean right) {
        int gs = Math.max(1, Math.round((float) Minecraft.getInstance().getWindow().getGuiScale()));
        // Half the GUI scale, rounded, in whole physical pixels of at least 1. gs 1 gives 1 (full
        // size), gs 2 gives 1/2, gs 3 gives round(1.5)=2, so 2/3, and gs 4 gives 1/2.
        float s = (float) Math.max(1, Math.round(gs * 0.5f)) / gs;
        float w = font.width(t) * s;
        // An empty text or negative room also returns 0.
        if (w > room) return 0;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // move to the glyph box's top-left, then scale
        pose.translate(right ? x - w : x, y - 7f * s);
        pose.scale(s, s);
        g.text(font, t, 0, 0, color, false);
        pose.popMatrix();
        // Rounded up so callers that advance by the result never overlap the text.
        return (int) Math.ceil(w);
    }
}
