package com.fenrelix.client;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The equip popup: the wheel slots of one page laid out on a ring around a center orb.
 * A click on a slot puts the open emote there, dragging from one slot to another swaps them.
 */
final class WheelSlotPicker {
    static final int W = 222, MIN_W = 176, HEAD = 20, NODE_H = 14, FOOT = 14, MAX_H = 168, MIN_H = 88;
    /**
     * PER is the number of slots per page. A wheel position is a flat index: page = pos / PER,
     * slot = pos % PER.
     */
    private static final int TEXT = 0xF4F5F8, LABEL = 0xC9CBD2, PER = 8;

    private final BiConsumer<Emotes.Def, String> onChange; // gets the emote and a status text after each change
    private Emotes.Def def;
    private int page;

    /** cached wheel layout, refreshed at most every 500 ms */
    private List<Emotes.Def> wheel = List.of();
    private long wheelAt;
    private int press = -1;
    private boolean drag;
    private double pressX, pressY;

    private int x, y, w = W, h = MAX_H;

    WheelSlotPicker(BiConsumer<Emotes.Def, String> onChange) { this.onChange = onChange; }

    boolean isOpen() { return def != null; }
    Emotes.Def def() { return def; }
    boolean swapping() { return drag; }

    void open(Emotes.Def d) {
        if (d == null) { close(); return; }
        // This forces a fresh layout so placeOf sees the current wheel.
        changed();
        boolean same = def != null && def.id.equals(d.id);
        def = d;
        int at = placeOf(d);
        // Reopening the same emote keeps the page you were on. A different emote jumps to its own
        // page, e.g. position 11 goes to page 1, or to page 0 when it is not on the wheel.
        if (!same) page = at >= 0 ? at / PER : 0;
    }

    void close() { def = null; press = -1; drag = false; }

    void bounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = Math.max(MIN_W, Math.min(W, w));
        this.h = Math.max(MIN_H, Math.min(MAX_H, h));
    }

    boolean contains(double mx, double my) { return def != null && in(mx, my, x, y, w, h); }

    // ---- the wheel layout ----
    List<Emotes.Def> wheel() {
        long now = System.currentTimeMillis();
        // changed() sets wheelAt to 0, so the next call reloads at once.
        if (now - wheelAt > 500) { wheel = EmoteSlots.layout(); wheelAt = now; }
        return wheel;
    }
    void changed() { wheelAt = 0; }

    int placeOf(Emotes.Def d) {
        if (d == null) return -1;
        List<Emotes.Def> wl = wheel();
        // Null entries are empty slots. Emotes are matched by id, not by reference.
        for (int i = 0; i < wl.size(); i++) if (wl.get(i) != null && wl.get(i).id.equals(d.id)) return i;
        return -1;
    }

    /**
     * Equipped means on the first page only.
     */
    boolean equipped(Emotes.Def d) { int at = placeOf(d); return at >= 0 && at < PER; }

    /** page·slot, both counted from 1 */
    static String place(int pos) { return (pos / PER + 1) + "\u00b7" + (pos % PER + 1); }

    /** status text for a wheel position */
    static String where(int pos) {
        return pos < 0 ? "not on the wheel"
                : pos < PER ? "equipped  \u00b7  slot " + (pos + 1)
                : "on the wheel  \u00b7  page " + (pos / PER + 1) + " slot " + (pos % PER + 1);
    }

    /** always one page more when the last one is full, so there is room to add */
    int pages() {
        int n = wheel().size();
        // With n=8 this is 1+1 = 2 pages, with n=9 it is 2, with n=0 it is 1, and with n=16 it is
        // 3.
        return Math.max(1, (n + PER - 1) / PER + (n > 0 && n % PER == 0 ? 1 : 0));
    }

    /** node width follows the panel width */
    private int nodeW() { return Math.max(44, Math.min(54, (w - 12) / 4)); }
    private int closeX() { return x + w - 6 - 12; }
    private int footY() { return y + h - 6 - FOOT; }
    /** the ring of nodes sits between header and footer; cx/cy its center, rx/ry its radii */
    private int ringTop() { return y + HEAD; }
    private int ringBottom() { return footY() - 4; }
    private int cx() { return x + w / 2; }
    private int cy() { return (ringTop() + ringBottom()) / 2; }
    /**
     * This keeps the 3 and 9 o'clock nodes inside the 6 px side margins.
     */
    private int rx() { return (w - 12 - nodeW()) / 2; }
    private int ry() { return Math.max(14, (ringBottom() - ringTop() - NODE_H) / 2); }

    /** top-left of node i: node 0 at 12 o'clock, the rest 45 degrees apart clockwise */
    private int[] node(int i) {
        // Screen y grows downward, so increasing angles run clockwise. i=2 gives angle 0, the 3
        // o'clock node.
        double a = -Math.PI / 2 + i * 2 * Math.PI / PER;
        return new int[]{ (int)Math.round(cx() + Math.cos(a) * rx()) - nodeW() / 2,
                (int)Math.round(cy() + Math.sin(a) * ry()) - NODE_H / 2 };
    }

    int nodeAt(double mx, double my) {
        if (def == null) return -1;
        for (int i = 0; i < PER; i++) {
            int[] n = node(i);
            // This is an absolute position on the current page and can lie past the end of the
            // wheel.
            if (in(mx, my, n[0], n[1], nodeW(), NODE_H)) return page * PER + i;
        }
        return -1;
    }

    // ---- render ----
    void render(GuiGraphicsExtractor g, int mx, int my, String carried) {
        if (def == null) return;
        Font font = PlainFont.screen();
        List<Emotes.Def> wl = wheel();
        int nw = nodeW();

        Glass.tint(g, x, y, w, h, 12f, SpaceBackground.argb(255, GlassKit.dark()));
        GlassKit.panel(g, x, y, w, h);

        Modules.smallCaps(g, font, "equip", x + 7, y + 7,
                SpaceBackground.argb(170, LABEL), false);
        int tx = x + 7 + Modules.smallCapsWidth(font, "equip") + 6;
        g.text(font, fitPlain(font, def.label, closeX() - 4 - tx), tx, y + 6,
                SpaceBackground.argb(255, TEXT), true);
        boolean ch = in(mx, my, closeX(), y + 4, 12, 12);
        GlassKit.button(g, closeX(), y + 4, 12, 12, ch);
        cross(g, closeX() + 3, y + 7, ch ? 0xFFFFFFFF : 0xD0F4F5F8);
        GlassKit.line(g, x + 6, y + HEAD - 3, w - 12);

        int over = nodeAt(mx, my);
        int mine = placeOf(def);
        for (int i = 0; i < PER; i++) {
            int pos = page * PER + i;
            int[] n = node(i);
            Emotes.Def at = pos < wl.size() ? wl.get(pos) : null;
            boolean me = pos == mine, hv = pos == over, src = drag && pos == press;
            GlassKit.button(g, n[0], n[1], nw, NODE_H, hv, me);
            String t = fit(font, at == null ? "—" : at.label, nw - 8);
            // Alpha marks the state: a dragged source is dim, the open emote's node or a hovered
            // one is full, an empty slot is faint, and the rest sit in between.
            int a = src ? 110 : (me || hv) ? 255 : at == null ? 130 : 205;
            Modules.smallCaps(g, font, t, n[0] + (nw - Modules.smallCapsWidth(font, t)) / 2, n[1] + 3,
                    SpaceBackground.argb(a, (me || hv) ? 0xFFFFFF : 0xE6E7EC), false);
        }

        // the center orb tells what a click or drop would do
        int cx = cx(), cy = cy();
        // With w=222: nodeW is 52, rx is 79, and mid is 2*(79-26)-8 = 98.
        int mid = 2 * (rx() - nw / 2) - 8; // room between the left and right nodes
        float orb = Math.min(ry() - NODE_H / 2f - 3, mid / 2f);
        // The orb is skipped when there is less than a 14 px radius, but the two text lines are
        // still drawn.
        if (orb >= 14) {
            Glass.tint(g, cx - orb, cy - orb, orb * 2, orb * 2, orb, SpaceBackground.argb(150, GlassKit.dark()));
            Glass.draw(g, cx - orb, cy - orb, orb * 2, orb * 2, orb, over >= 0 ? 0.6f : 0.2f, -1, 1, 1.1f);
        }
        // This is null for an empty slot or a position past the end of the wheel.
        Emotes.Def overDef = (over >= 0 && over < wl.size()) ? wl.get(over) : null;
        String l1, l2;
        // Priority runs: drag in progress, a carried emote, hover, the open emote's own place,
        // then the default hint.
        if (drag) { l1 = "swap"; l2 = over >= 0 && over != press ? "slot " + place(over) : "drop on a slot"; }
        else if (carried != null) { l1 = "drop"; l2 = over >= 0 ? (over == mine ? "already here" : "slot " + place(over)) : "on a slot"; }
        else if (over >= 0) { l1 = over == mine ? "equipped" : overDef == null ? "put here" : "swap"; l2 = overDef == null ? "slot " + place(over) : overDef.label; }
        else if (mine >= 0) { l1 = mine < PER ? "equipped" : "on the wheel"; l2 = "slot " + place(mine); }
        else { l1 = "click"; l2 = "a slot"; }
        l1 = fit(font, l1, mid);
        Modules.smallCaps(g, font, l1, cx - Modules.smallCapsWidth(font, l1) / 2, cy - 9,
                SpaceBackground.argb(250, 0xF4F5F8), true);
        l2 = fit(font, l2, mid);
        Modules.smallCaps(g, font, l2, cx - Modules.smallCapsWidth(font, l2) / 2, cy + 2,
                SpaceBackground.argb(170, LABEL), false);

        // footer: page arrows and the page count
        int fy = footY();
        int pages = pages();
        if (pages > 1) {
            boolean lh = in(mx, my, x + 6, fy, FOOT, FOOT);
            boolean rh = in(mx, my, x + w - 20, fy, FOOT, FOOT);
            GlassKit.button(g, x + 6, fy, FOOT, FOOT, lh);
            GlassKit.button(g, x + w - 20, fy, FOOT, FOOT, rh);
            arrow(g, x + 6 + 5, fy + 4, true, lh ? 0xFFFFFFFF : 0xD0F4F5F8);
            arrow(g, x + w - 20 + 6, fy + 4, false, rh ? 0xFFFFFFFF : 0xD0F4F5F8);
        }
        String pg = fit(font, "page " + (page + 1) + " / " + pages + "  \u00b7  drag = swap", w - 48);
        Modules.smallCaps(g, font, pg, x + (w - Modules.smallCapsWidth(font, pg)) / 2, fy + 4,
                SpaceBackground.argb(140, LABEL), false);

        // the dragged slot follows the cursor
        if (drag && press >= 0)
            ghost(g, mx, my, press < wl.size() && wl.get(press) != null ? wl.get(press).label : "—");
    }

    /** a label floating just above the cursor */
    static void ghost(GuiGraphicsExtractor g, int mx, int my, String label) {
        Font font = PlainFont.screen();
        String t = label;
        int ww = Modules.smallCapsWidth(font, t) + 12, hh = 14, gx = mx - ww / 2, gy = my - hh - 6;
        Glass.tint(g, gx, gy, ww, hh, 7, SpaceBackground.argb(200, GlassKit.dark()));
        Glass.draw(g, gx, gy, ww, hh, 7, 0.6f, -1, 1, 1.4f);
        Modules.smallCaps(g, font, t, gx + 6, gy + 3, SpaceBackground.argb(255, 0xFFFFFF), false);
    }

    // ---- input ----

    /** true = the click landed inside the popup */
    boolean mouseClicked(double mx, double my) {
        if (!contains(mx, my)) return false;
        // Each click starts over, so a leftover press cannot turn into a put.
        press = -1;
        drag = false;

        int fy = footY();
        int pages = pages();
        if (in(mx, my, closeX(), y + 4, 12, 12)) { close(); return true; }
        // Page arrows wrap around at both ends.
        if (pages > 1 && in(mx, my, x + 6, fy, FOOT, FOOT)) { page = (page - 1 + pages) % pages; return true; }
        if (pages > 1 && in(mx, my, x + w - 20, fy, FOOT, FOOT)) { page = (page + 1) % pages; return true; }

        // a press on a node: released in place it puts the emote there, dragged it swaps
        int n = nodeAt(mx, my);
        // Nothing changes yet. Put or swap is decided on release.
        if (n >= 0) { press = n; pressX = mx; pressY = my; }
        // The popup takes clicks on empty areas too, so they never reach the screen behind it.
        return true; // the whole panel takes the click
    }

    boolean mouseDragged(double mx, double my) {
        if (press < 0) return false;
        // Movement past 5 px turns the press into a drag. A smaller jitter still counts as a
        // click.
        if (Math.hypot(mx - pressX, my - pressY) > 5.0) drag = true;
        return true;
    }

    boolean mouseReleased(double mx, double my) {
        if (press < 0) return false;
        int from = press;
        int target = nodeAt(mx, my);
        boolean d = drag;
        // The press state is cleared before swap or put, so the onChange callback sees a settled
        // picker.
        press = -1;
        drag = false;
        if (d) { if (target >= 0 && target != from) swap(from, target); }
        else if (target == from) put(from); // plain click on the same node
        return true;
    }

    /** a drop onto a node puts the emote exactly there. true = it landed on a node */
    boolean drop(double mx, double my) {
        int n = nodeAt(mx, my);
        if (n < 0) return false;
        put(n);
        return true;
    }

    boolean mouseScrolled(double mx, double my, double sy) {
        if (sy == 0 || !contains(mx, my)) return false;
        int pages = pages();
        // Scrolling down goes to the next page, wrapping around. pages() is at least 1, so the
        // modulo is never by zero.
        page = (page + (sy < 0 ? 1 : -1) + pages) % pages;
        return true;
    }

    /** puts the open emote at pos, turns to its page and reports it */
    void put(int pos) {
        // pos is passed on as is, even past the current end of the wheel.
        if (def == null || pos < 0) return;
        EmoteSlots.set(pos, def);
        changed();
        page = pos / PER;
        onChange.accept(def, "equipped  \u00b7  page " + (pos / PER + 1) + " slot " + (pos % PER + 1));
    }

    /** swaps two wheel positions and reports it */
    void swap(int a, int b) {
        EmoteSlots.swap(a, b);
        changed();
        // The slots are swapped even when no emote is open; only the report is skipped.
        if (def != null) onChange.accept(def, "swapped  \u00b7  " + place(a) + " \u2194 " + place(b));
    }

    // ---- helpers ----
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static void cross(GuiGraphicsExtractor g, int x, int y, int c) {
        for (int i = 0; i < 6; i++) {
            g.fill(x + i, y + i, x + i + 1, y + i + 1, c);
            g.fill(x + 5 - i, y + i, x + 6 - i, y + i + 1, c);
        }
    }

    /** a small triangle pointing left or right */
    private static void arrow(GuiGraphicsExtractor g, int x, int y, boolean left, int c) {
        for (int i = 0; i < 3; i++) {
            int dx = left ? 2 - i : i;
            g.fill(x + dx, y + i, x + dx + 1, y + i + 1, c);
            g.fill(x + dx, y + 4 - i, x + dx + 1, y + 5 - i, c);
        }
    }

    private static String fit(Font font, String t, int max) {
        if (max <= 0) return "";
        if (Modules.smallCapsWidth(font, t) <= max) return t;
        while (t.length() > 1 && Modules.smallCapsWidth(font, t + "..") > max) t = t.substring(0, t.length() - 1);
        return t + "..";
    }

    private static String fitPlain(Font font, String t, int max) {
        if (max <= 0) return "";
        if (font.width(t) <= max) return t;
        while (t.length() > 1 && font.width(t + "..") > max) t = t.substring(0, t.length() - 1);
        return t + "..";
    }
}
