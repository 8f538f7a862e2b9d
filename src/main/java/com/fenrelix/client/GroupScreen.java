/*
 * Shows one module group as a centred panel: a header with back, master switch and reset, then a
 * scrolling list of the group's children as cards, with at most one card expanded into editable
 * option rows. Rendering and clicks both rebuild the same entry list from entries(top() - scroll),
 * so what is drawn and what is hit share one layout. Mouse state carries across calls:
 * clickOptions sets dragMod/dragKey, mouseDragged moves the value and mouseReleased saves it, and
 * the scrollbar goes the same way through grab. A reset keeps a snapshot in undo that drawUndo
 * expires after five seconds and undoReset restores. Changes are persisted through Modules.save().
 */
package com.fenrelix.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A group's screen: a scrolling list of its modules as cards. The switch at
 *  the end turns a module on or off, clicking the rest of the card expands
 *  its options in place, right under its own card. */
public class GroupScreen extends Screen {

    /**
     * The listed group; its enabled flag is the master switch and it is snapshotted along with its
     * children on reset.
     */
    private final Modules.Module group;
    /**
     * The screen that onClose returns to.
     */
    private final Screen parent;

    /**
     * Null means no card is expanded; entries() adds an options entry only right after this
     * module's card.
     */
    private Modules.Module open;     // the mod whose options are expanded
    /**
     * Clamped to 0..maxScroll() on every frame, because the content can shrink when a card
     * collapses or the window is resized.
     */
    private int scroll;              // in view pixels from the top of the list
    /**
     * Holds the scrollbar drag: mouseClicked starts it, mouseDragged follows it and mouseReleased
     * ends it.
     */
    private final GlassKit.ScrollGrab grab = new GlassKit.ScrollGrab();
    /**
     * Cleared at the start of each frame; whichever hover check sets it last in that frame is what
     * gets shown.
     */
    private String tip;
    /**
     * Only card hovers set this; it goes with tip to ModulePreview.tip.
     */
    private String tipId;

    /**
     * Set by a click on a slider row and cleared on release; while set, every drag moves that
     * slider.
     */
    private Modules.Module dragMod;  // slider being dragged right now
    /**
     * An empty string means the module's single value slider (o.val), any other key names an entry
     * in o.nums.
     */
    private String dragKey;

    /**
     * Null when no undo is pending; the LinkedHashMap keeps the group first, then its children in
     * list order.
     */
    private Map<Modules.Module, Object[]> undo; // enabled + eff. config
    /**
     * Wall-clock deadline in milliseconds, checked by drawUndo.
     */
    private long undoUntil;
    /**
     * Thumb height is the visible share of the content, at least 12 px: a 200 px view over 400 px
     * of content gives a 100 px thumb; the max(1, …) keeps an empty group from dividing by zero.
     */
    private int barH() { return Math.max(12, viewH() * viewH() / Math.max(1,
            contentH())); }

    /**
     * expand may be null, in which case every card starts collapsed.
     */
    public GroupScreen(Modules.Module group, Screen parent, Modules.Module expand) {
        super(Component.literal(group.name));
        this.group = group;
        this.parent = parent;
        // entering the group clears its new mark, and that of the expanded mod
        open = expand;
        group.seenNew = true;
        if (expand != null) expand.seenNew = true;
        Modules.save();
    }

    /**
     * Collapsing (null) changes nothing on disk; opening a child also clears its new mark and
     * saves.
     */
    void expand(Modules.Module child) {
        open = child;
        if (child != null) {
            child.seenNew = true;
            Modules.save();
        }
    }

    // ---- geometry ----

    private static final int HEAD = 36;
    /**
     * Vertical layout units in pixels: header height, inner padding, card height, gap after each
     * child, section heading height and one option row.
     */
    private static final int PAD = 12;
    private static final int CARD_H = 32;
    private static final int GAP = 6;
    private static final int SEC_H = 18;
    private static final int ROW = 20;

    /**
     * At most 400 px wide, keeping an 8 px margin on each side in narrow windows.
     */
    private int pw() { return Math.min(width - 16, 400); }
    private int px() { return (width - pw()) / 2; }

    /**
     * Builds the whole list at base 0 and takes the lowest bottom edge, so the GAP added after the
     * last child is not counted; an empty group gives 0.
     */
    private int contentH() {
        int h = 0;
        for (Entry e : entries(0)) h = Math.max(h, e.y + e.h);
        return h;
    }

    /** How tall the list window is: its content, capped to what fits between
     *  the header and the bottom margin, but at least 32. */
    private int viewH() {
        // With a window 300 px high the cap is 300-16-36-24 = 224, so 500 px of content shows 224
        // px and 20 px of content still gets 32.
        return Math.max(32, Math.min(contentH(),
                height - 16 - HEAD - 24));
    }

    /**
     * The 24 px are split into PAD above the list (see top()) and 12 px below it; py() centres the
     * panel.
     */
    private int ph() { return HEAD + 24 + viewH(); }
    private int py() { return (height - ph()) / 2; }
    private int top() { return py() + HEAD + PAD; }
    /**
     * Zero whenever everything fits, which turns off the scrollbar and the wheel.
     */
    private int maxScroll() { return Math.max(0, contentH() - viewH()); }
    private int cx() { return px() + PAD; }
    private int cw() { return pw() - PAD * 2; }

    /** One drawn/clicked element of the list (absolute y, current scroll). */
    private record Entry(int kind, Modules.Module m, int y, int h) {}
    // kind: 0 section, 1 card, 2 options of `m`

    private List<Entry> entries(int base) {
        // Entries come out in child order, each with its absolute y starting at base, so the same
        // walk serves drawing, hit testing and contentH().
        List<Entry> out = new ArrayList<>();
        int y = base;
        String sec = null;
        for (Modules.Module c : group.children) {
            // A heading is added only when a non-null section differs from the last heading; a
            // child without a section does not reset it, so children A(X), B(none), C(X) get a
            // single X heading before A.
            if (c.section != null && !c.section.equals(sec)) {
                sec = c.section;
                out.add(new Entry(0, c, y, SEC_H));
                y += SEC_H;
            }
            out.add(new Entry(1, c, y, CARD_H));
            y += CARD_H;
            if (c == open) {
                // A disabled open module that is not forced only gets room for the one-line hint,
                // so its height is 22 instead of the full options list.
                int h = (c.enabled || Modules.forced(c.id) != null) ? optionsH(c) : 22;
                // This height must match what drawOptions paints: the full option rows, or the 22
                // px hint row.
                out.add(new Entry(2, c, y, h));
                y += h;
            }
            // Every child, expanded or not, is followed by the same gap.
            y += GAP;
        }
        return out;
    }

    /**
     * Half-open rectangle test: the right and bottom edges are outside.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Hovering and the like only count inside the visible window – the
     *  header and the bottom margin are not part of the scroll region. */
    private boolean inView(double mx, double my) {
        // Used by every list hover check, so card parts scrolled under the header or margin do not
        // light up.
        return in(mx, my, px(), top(), pw(), viewH());
    }

    // ---- rendering ----

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // The tip is rebuilt each frame; nothing shows unless something hovered this frame sets
        // it.
        tip = null;
        tipId = null;
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
        GlassKit.dim(g, width, height);
        int x = px(), y = py(), w = pw(), h = ph();
        GlassKit.panel(g, x, y, w, h);

        // header: back button with the group name, master switch, reset
        boolean bh = in(mx, my, x + PAD - 4, y + HEAD / 2 - 8, backW() + 4, 16);
        // The back area covers the chevron and the group name, with a highlight drawn only on
        // hover.
        if (bh) GlassKit.button(g, x + PAD - 6, y + HEAD / 2 - 8, backW() + 6, 16, true);
        g.text(font, "\u2039", x + PAD, y + HEAD / 2 - 4, Modules.WHITE, false);
        Modules.smallCaps(g, font, group.name.toUpperCase(),
                x + PAD + font.width("\u2039 "), y + HEAD / 2 - 4, Modules.WHITE, false);

        // a server lock dims the master switch and explains itself in the tip
        String gl = Modules.blocked(group.id);
        // The last argument dims the switch when the server blocks the group; the click handler in
        // mouseClicked checks forced() instead.
        drawSwitch(g, onX(), y + HEAD / 2 - 8, 40, 16, group.enabled,
                in(mx, my, onX(), y + HEAD / 2 - 8, 40, 16), gl != null);
        boolean rh = in(mx, my, resetX(), y + HEAD / 2 - 8, 50, 16);
        GlassKit.button(g, resetX(), y + HEAD / 2 - 8, 50, 16, rh);
        Modules.smallCaps(g, font, "RESET", resetX() + (50 - Modules.smallCapsWidth(font, "RESET")) / 2,
                y + HEAD / 2 - 4, Modules.WHITE, false);
        if (rh) tip = "Set the group and all its parts back to default (you can undo it for 5 seconds)";
        if (gl != null && in(mx, my, onX(), y + HEAD / 2 - 8, 40, 16))
            tip = "Disabled by server \u2013 " + gl;

        GlassKit.line(g, x, y + HEAD, w);

        // the list itself – under scissor, so it can never stick into the
        // header or the bottom margin
        g.enableScissor(x, top(), x + w, top() + viewH());
        // Only an empty group gets this line; the loop below then draws nothing.
        if (group.children.isEmpty())
            g.text(font, "Nothing in this group yet.", cx(), top() + 8, Modules.DIM, false);
        // Entries are laid out from top() - scroll, so their y values are already screen
        // coordinates.
        for (Entry e : entries(top() - scroll)) {
            // Entries wholly outside the window are skipped; the scissor clips those that are only
            // partly inside.
            if (e.y + e.h < top() || e.y > top() + viewH()) continue;
            if (e.kind == 0) drawSection(g, e);
            else if (e.kind == 1) drawCard(g, e, mx, my);
            else drawOptions(g, e, mx, my);
        }
        g.disableScissor();

        if (maxScroll() > 0) {
            // Offset is (viewH - bar) * scroll / maxScroll: view 200, content 400, bar 100,
            // maxScroll 200, scroll 100 puts the thumb 50 px down.
            int bar = Math.max(12, viewH() * viewH() / contentH());
            GlassKit.scrollbar(g, x + w - 5, top(), viewH(),
                    (viewH() - bar) * scroll / maxScroll(), bar);
        }

        // the undo strip after a reset, below the panel
        drawUndo(g, mx, my);

        // Drawn last so the tip lies over the panel and the undo strip.
        if (tip != null) ModulePreview.tip(g, font, tip, tipId, mx, my, width, height, 200);
    }

    private int backW() {
        // Width of the back hit area: chevron plus space, the upper-case name, and 10 px slack.
        return font.width("\u2039 ") + Modules.smallCapsWidth(font, group.name.toUpperCase()) + 10;
    }
    /**
     * Header controls are right-aligned: reset at the panel's inner right edge, the master switch
     * 6 px to its left.
     */
    private int resetX() { return px() + pw() - PAD - 50; }
    private int onX() { return resetX() - 6 - 40; }
    private int headY() { return py() + HEAD / 2 - 8; }
    /**
     * Card controls: the 40 px slot for the switch at the card's right, the chevron 18 px before
     * it.
     */
    private int toggleX() { return cx() + cw() - 40; }
    private int arrowX() { return toggleX() - 18; }

    private void drawSection(GuiGraphicsExtractor g, Entry e) {
        Modules.smallCaps(g, font, e.m.section.toUpperCase(), cx() + 2, e.y + 6, Modules.DIM, false);
    }

    private void drawCard(GuiGraphicsExtractor g, Entry e, int mx, int my) {
        Modules.Module c = e.m;
        int x = cx(), y = e.y, w = cw();
        // The card lights up only while the pointer is inside the visible window as well as on the
        // card.
        boolean hov = inView(mx, my) && in(mx, my, x, y, w, CARD_H);   // card
        boolean on = c.active();
        boolean fresh = MenuScreen.fresh(c);
        // a fresh module gets the new-card look
        if (fresh) GlassKit.cardNew(g, x, y, w, CARD_H, hov);
        else GlassKit.card(g, x, y, w, CARD_H, hov, on);

        // blocked() and forced() are independent; where both are set, the forced text wins in the
        // subtitle and the tip.
        String reason = Modules.blocked(c.id);
        String force = Modules.forced(c.id);
        // a thin bar on the left marks a running module
        if ((c.enabled && group.enabled) || force != null)
            g.fill(x + 1, y + 6, x + 2, y + CARD_H - 6, -856295945);           // glow

        int tx = x + 8;
        // Text moves right to make room for the 16 px item icon.
        if (c.icon != null) { icon(g, c.icon, x + 7, y + 8); tx = x + 29; }

        // Title and subtitle stop 6 px before the chevron.
        int right = arrowX() - 6;
        String title = c.name;
        // Room for the NEW badge is reserved only while the module is new and not yet seen.
        int badgeW = (c.isNew && !c.seenNew) ? Modules.smallCapsWidth(font, "NEW") + 8 : 0;
        // The title is trimmed to leave the badge width plus 4 px.
        g.text(font, font.plainSubstrByWidth(title, right - tx - badgeW - 4),
                tx, y + 6, Modules.WHITE, false);
        // The badge follows the drawn title, but never past the trimmed width, so a long title
        // does not push it into the chevron.
        if (badgeW > 0) drawBadge(g, tx + Math.min(font.width(title),
                right - tx - badgeW - 4) + 5, y + 4);

        // subtitle: why it is forced, the server lock, or the description
        String desc = force != null ? force :
                (reason != null ? "Disabled by server – " + reason : c.desc);
        g.text(font, font.plainSubstrByWidth(desc, right - tx),
                tx, y + 18, -1711933961, false);
        // The lock marks either a forced or a blocked module.
        if (reason != null || force != null)
            drawLock(g, arrowX() - 14, y + 11, -856295945);    // the little lock

        // the chevron shows whether the options are expanded
        boolean ah = inView(mx, my) && in(mx, my, arrowX() - 2, y + 6, 16, 20);
        g.text(font, c == open ? "\u2304" : "\u203a", arrowX() + 3, y + (c == open ? 9 : 12),
                ah ? Modules.WHITE : -1711933961, false);

        // The hover test is 34 px wide, matching the switch's drawn width and the click area in
        // mouseClicked.
        boolean th = inView(mx, my) && in(mx, my, toggleX(), y + 8, 34, 16);
        // A fresh card shows a pill instead of a switch, but mouseClicked still toggles it in the
        // same spot.
        if (fresh) {
            // a fresh module shows its state on a black pill
            GlassKit.pillBlack(g, toggleX(), y + 8, 34, 16);
            String t = (c.enabled || force != null) ? "ON" : "OFF";
            Modules.smallCaps(g, font, t, toggleX() + (34 - Modules.smallCapsWidth(font, t)) / 2,
                    y + 12, -7434602, false);
        } else {
            // Dimmed when not forced and either blocked by the server or inside a disabled group.
            drawSwitch(g, toggleX(), y + 8, 34, 16,
                    c.enabled || force != null, th,
                    force == null && (reason != null || !group.enabled));
        }

        // description of the mod when hovering the card text
        if (hov && !ah && !th && in(mx, my, tx, y, right - tx, CARD_H)) {
            // Example: forced with reason "R" and desc "D" gives "R – can't be switched off", a
            // line break, then "D"; an empty desc falls back to the name.
            tipId = c.id;
            tip = (force != null ? force + " – can't be switched off\n"
                   : reason != null ? "Disabled by server – " + reason + "\n" : "")
                    + (c.desc.isEmpty() ? c.name : c.desc)
                    + (!group.enabled && force == null ? "\n(the group is off)" : "");
        }
        // Over the switch of a forced module, the short lock message replaces any other tip.
        if (th && force != null) tip = force + " – can't be switched off";
    }

    /** A toggle with ON/OFF written on it; dimmed when it is locked. */
    private void drawSwitch(GuiGraphicsExtractor g, int x, int y, int w, int h,
                            boolean on, boolean hov, boolean dim) {
        GlassKit.button(g, x, y, w, h, hov, on);
        String t = on ? "ON" : "OFF";
        // A locked switch gets one fixed dim colour whatever its state; otherwise Theme picks the
        // colour for on or off.
        int col = dim ? 0x66F5F5F7 : Theme.stateText(on);
        Modules.smallCaps(g, font, t, x + (w - Modules.smallCapsWidth(font, t)) / 2,
                y + (h - 8) / 2, col, false);
    }

    /**
     * Instance shortcut that supplies this screen's font to the static badge().
     */
    void drawBadge(GuiGraphicsExtractor g, int x, int y) {
        badge(g, font, x, y);
    }

    /** The NEW mark. */
    static void badge(GuiGraphicsExtractor g, Font font, int x, int y) {
        // Same width formula as badgeW in drawCard, so the reserved space and the drawn badge
        // agree.
        int w = Modules.smallCapsWidth(font, "NEW") + 8;
        GlassKit.button(g, x, y, w, 11, false, true);
        Modules.smallCaps(g, font, "NEW", x + 4, y + 2, 0xFFFFFFFF, false);
    }

    /** Draws the item as an icon; skipped while its components aren't bound yet. */
    static void icon(GuiGraphicsExtractor g, Item it, int x, int y) {
        // Nothing is drawn until the item's registry holder has its components bound.
        if (!it.builtInRegistryHolder().areComponentsBound()) return;
        g.item(new ItemStack(it), x, y);
    }

    /** A padlock (7 rows of pixels): the handle is an arch, not a filled block. */
    private static final String[] LOCK = {
            ".XXX.", "X...X", "X...X", "XXXXX", "XX.XX", "XX.XX", "XXXXX"};

    /**
     * Each 'X' in the 5×7 LOCK grid becomes one 1×1 pixel fill, offset from x and y.
     */
    static void drawLock(GuiGraphicsExtractor g, int x, int y, int color) {
        for (int r = 0; r < LOCK.length; r++)
            for (int c = 0; c < 5; c++)
                if (LOCK[r].charAt(c) == 'X') g.fill(x + c, y + r, x + c + 1, y + r + 1, color);
    }

    // ---- the options in the expanded card ----

    private record Opt(int kind, String key) {}  // kind 0 flag / 1 value / 2
                                                 // num / 3 set / 4 colour / 5 settings

    private static List<Opt> opts(Modules.Module m) {
        // Row order is fixed here, with the settings button always last; drawOptions and
        // clickOptions both walk this list with ROW steps, so a row's position alone links its
        // drawing to its click handling.
        List<Opt> out = new ArrayList<>();
        for (String k : m.o.flags.keySet()) out.add(new Opt(0, k));
        if (m.valName != null) out.add(new Opt(1, ""));
        for (String k : m.o.nums.keySet()) out.add(new Opt(2, k));
        for (String k : m.o.choices.keySet()) out.add(new Opt(3, k));
        for (String k : m.o.colors.keySet()) out.add(new Opt(4, k));
        out.add(new Opt(5, ""));
        return out;
    }

    private int optionsH(Modules.Module m) {
        // 6 px above the first row, ROW per row, 4 px below: two flags plus the settings row give
        // 6 + 3·20 + 4 = 70.
        return 6 + opts(m).size() * ROW + 4;
    }

    static String optLabel(Modules.Module m, Opt o) {
        // Flags use their label when one exists, the value row uses valName, and nums, choices and
        // colours show their raw key.
        return switch (o.kind) {
            case 0 -> { String l = m.labels.get(o.key); yield l != null ? l : o.key; }
            case 1 -> m.valName;
            case 5 -> "All settings";
            default -> o.key;
        };
    }

    /**
     * Controls take the right half of the card, ending PAD short of its edge.
     */
    private int ctrlX() { return cx() + cw() / 2; }      // control area / labels
    private int ctrlW() { return cw() / 2 - PAD; }

    private void drawOptions(GuiGraphicsExtractor g, Entry e, int mx, int my) {
        Modules.Module m = e.m;
        int x = cx() + PAD - 2;
        g.fill(cx() + PAD - 6, e.y + 2, cx() + PAD - 5, e.y + e.h - 4, 0x33F5F5F7); // connector line x

        // Same condition as entries(), which gave this case only 22 px.
        if (!m.enabled && Modules.forced(m.id) == null) {
            g.text(font, "Turn it on to change its options", x, e.y + 7, -1997146633, false);
            return;
        }

        int y = e.y + 6;
        for (Opt o : opts(m)) {
            // Hover area for value and number sliders: the control half of the row.
            boolean hov = inView(mx, my) && in(mx, my, ctrlX(), y, ctrlW(), ROW - 4); // controller
            // The settings row has no label; its button sits in the label column.
            if (o.kind != 5)
                g.text(font, font.plainSubstrByWidth(optLabel(m, o), ctrlX() - x - 6),
                        x, y + 4, Modules.WHITE, false);

            switch (o.kind) {
                case 0 -> drawSwitch(g, ctrlX() + ctrlW() - 40, y, 40, 16,
                        m.flag(o.key), inView(mx, my) && in(mx, my, ctrlX() + ctrlW() - 40, y, 40, 16), false);
                // The slider stays highlighted while it is being dragged, even after the pointer
                // leaves the row.
                case 1 -> slider(g, y, m.o.val, m.valMin, m.valMax, m.valUnit, hov || dragMod == m && "".equals(dragKey));
                case 2 -> { int[] r = m.numRange.get(o.key); slider(g, y, m.num(o.key), r[0], r[1],
                            m.numUnit.getOrDefault(o.key, ""), hov || dragMod == m && o.key.equals(dragKey)); }
                case 3 -> segments(g, m, o.key, y, mx, my);
                case 4 -> {
                    int c = m.colorVal(o.key);
                    int sx = ctrlX() + ctrlW() - 70;
                    boolean sh = inView(mx, my) && in(mx, my, sx, y, 70, 16);
                    // Alpha is masked off, so the swatch and the hex text show only RGB.
                    GlassKit.swatch(g, sx, y, 20, 16, c & 0xFFFFFF, sh);   // the colour itself
                    g.text(font, String.format("#%06X", c & 0xFFFFFF),
                            sx + 26, y + 4, sh ? Modules.WHITE : Modules.DIM, false);
                }
                default -> {
                    String t = "ALL SETTINGS \u203a";
                    int bw = Modules.smallCapsWidth(font, t) + 14;
                    boolean ah = inView(mx, my) && in(mx, my, x, y, bw, 16);
                    GlassKit.button(g, x, y, bw, 16, ah);
                    Modules.smallCaps(g, font, t, x + 7, y + 4, Modules.WHITE, false);
                    if (ah) tip = "Key, position, size and every other setting of " + m.name;
                }
            }
            y += ROW;
        }
    }

    /**
     * The 44 px right of the track hold the value text.
     */
    private int trackW() { return ctrlW() - 44; }    // the value is on the right

    private void slider(GuiGraphicsExtractor g, int y, int v, int min, int max,
                        String unit, boolean hov) {
        // Fraction along the track, 0 when min equals max so there is no division by zero: v 15 in
        // 10..20 gives 0.5.
        float f = max == min ? 0 : (float) (v - min) / (max - min);
        // The track starts 4 px into the control area and is trackW - 8 wide; drag() uses the same
        // inset so the knob follows the pointer.
        GlassKit.slider(g, ctrlX() + 4, y + 8, trackW() - 8, f, hov);
        String t = v + unit;
        g.text(font, t, ctrlX() + ctrlW() - font.width(t), y + 4, Modules.WHITE, false);
    }

    /** Left edge of each segment – computed once for both drawing and
     *  clicking, otherwise they get out of sync. */
    private int[] segX(Modules.Module m, String key) {
        // Segments are right-aligned, each text width plus 12; the extra slot holds the right
        // edge, so texts 20 and 30 wide give xs = {R-74, R-42, R}.
        String[] vals = m.choiceValues.getOrDefault(key, new String[0]);
        int[] xs = new int[vals.length + 1];
        int total = 0;
        for (String s : vals) total += Modules.smallCapsWidth(font, s) + 12;
        int x = ctrlX() + ctrlW() - total;
        for (int i = 0; i < vals.length; i++) {
            xs[i] = x;
            x += Modules.smallCapsWidth(font, vals[i]) + 12;
        }
        xs[vals.length] = x;
        return xs;
    }

    private void segments(GuiGraphicsExtractor g, Modules.Module m, String key, int y, int mx, int my) {
        String[] vals = m.choiceValues.getOrDefault(key, new String[0]);
        int[] xs = segX(m, key);
        int cur = m.choice(key);
        for (int i = 0; i < vals.length; i++) {
            // Drawn 2 px narrower than the slot to leave a gap; clicks in clickOptions use the
            // full slot.
            int w = xs[i + 1] - xs[i] - 2;
            boolean hov = inView(mx, my) && in(mx, my, xs[i], y, w, 16);
            GlassKit.button(g, xs[i], y, w, 16, hov, i == cur);
            Modules.smallCaps(g, font, vals[i], xs[i] + 5, y + 4,
                    i == cur ? Modules.WHITE : -1997146633, false);
        }
    }

    /**
     * Walks rows exactly as drawOptions does; a false result also ends mouseClicked, which returns
     * it directly.
     */
    private boolean clickOptions(Entry e, double mx, double my) {
        Modules.Module m = e.m;
        // Nothing is clickable while the hint row is shown.
        if (!m.enabled && Modules.forced(m.id) == null) return false;
        int y = e.y + 6;
        for (Opt o : opts(m)) {
            switch (o.kind) {
                case 0 -> {
                    if (in(mx, my, ctrlX() + ctrlW() - 40, y, 40, 16)) {
                        m.o.flags.put(o.key, !m.flag(o.key));
                        Modules.save();
                        return true;
                    }
                }
                case 1, 2 -> {
                    // Hit area is the track plus 2 px on each side; the click sets the value at
                    // once, and the save waits for release.
                    if (in(mx, my, ctrlX() - 2, y, trackW() + 4, 16)) {
                        dragMod = m;
                        dragKey = o.kind == 1 ? "" : o.key;
                        drag(mx);
                        return true;
                    }
                }
                case 3 -> {
                    int[] xs = segX(m, o.key);
                    for (int i = 0; i + 1 < xs.length; i++) {
                        if (in(mx, my, xs[i], y, xs[i + 1] - xs[i], 16)) {
                            // Stores the index of the clicked segment, not its text.
                            m.o.choices.put(o.key, i);
                            Modules.save();
                            return true;
                        }
                    }
                }
                case 4 -> {
                    if (in(mx, my, ctrlX() + ctrlW() - 70, y, 70, 16)) {
                        String k = o.key;
                        // an RGB picker; the picked colour goes straight
                        // into this mod's options
                        minecraft.setScreen(new ColorPickerScreen(this,
                                k.toUpperCase(),
                                m.colorVal(k) & 0xFFFFFF, v -> {
                                    // The picker hands back RGB, so full alpha is put back before
                                    // storing.
                                    m.o.colors.put(k, 0xFF000000 | v);
                                    Modules.save();
                                }));
                        return true;
                    }
                }
                default -> {
                    // Same width and x as the button drawn in drawOptions.
                    if (in(mx, my, cx() + PAD - 2, y,
                            Modules.smallCapsWidth(font, "ALL SETTINGS \u203a") + 14, 16)) {
                        m.openSettings(this);
                        return true;
                    }
                }
            }
            y += ROW;
        }
        return false;
    }

    private void drag(double mx) {
        // Only called while dragMod is set, and dragKey is never null then.
        Modules.Module m = dragMod;
        int min, max;
        if (dragKey.isEmpty()) { min = m.valMin; max = m.valMax; }
        else { int[] r = m.numRange.get(dragKey); min = r[0]; max = r[1]; }
        // Maps the pointer to 0..1 across the inset track: with trackW 108 the usable width is
        // 100, so a pointer 25 px past the inset gives 0.25, which is 25 in 0..100; max(1, …)
        // guards a track too narrow to measure.
        double f = Math.max(0, Math.min(1,
                (mx - ctrlX() - 4d) / Math.max(1, trackW() - 8)));
        int v = min + (int) Math.round(f * (max - min));
        if (dragKey.isEmpty()) m.o.val = v;
        else m.o.nums.put(dragKey, v);
    }

    // ---- reset the group with you having five seconds to go back ----

    /** Dev only: reset the group through the same path the RESET button uses
     *  (so the 5-second undo still works), without a UI click. */
    void devReset() { reset(); }

    /** Dev only: restore whatever the last reset wiped. */
    void devUndo() { undoReset(); }

    private void reset() {
        // A new reset replaces any pending snapshot, so after two quick resets undo only brings
        // back the state after the first.
        undo = new LinkedHashMap<>();
        List<Modules.Module> all = new ArrayList<>();
        all.add(group);
        all.addAll(group.children);
        // Each module's enabled flag and a copy of its options are saved before it is reset, the
        // group itself first.
        for (Modules.Module m : all) {
            Modules.Opts copy = new Modules.Opts();
            copy.copyFrom(m.o);
            undo.put(m, new Object[]{m.enabled, copy});
            m.reset();
            m.enabled = m.defOn;   // a default-on feature comes back on
        }
        // The strip and the undo stay available for 5000 ms from now.
        undoUntil = System.currentTimeMillis() + 5000;
        Modules.save();
    }

    private void undoReset() {
        // The deadline is not checked here; drawUndo enforces it by clearing the snapshot.
        if (undo == null) return;
        for (var en : undo.entrySet()) {
            // Values are cast back in the order reset() stored them: enabled, then options.
            en.getKey().enabled = (boolean) en.getValue()[0];
            en.getKey().o.copyFrom((Modules.Opts) en.getValue()[1]);
        }
        undo = null;
        Modules.save();
    }

    private int undoW() {
        return font.width("Reset done")
                + Modules.smallCapsWidth(font, "UNDO") + 40;
    }
    // the undo strip lives in the margin under the panel
    private int undoX() { return (width - undoW()) / 2; }
    /**
     * Below the panel, but kept at least 26 px above the window's bottom edge.
     */
    private int undoY() { return Math.min(height - 26, py() + ph() + 6); }   // under us, not on top
    /**
     * Shared by drawing and the click test in mouseClicked so the button and its hit area line up.
     */
    private int undoBtnX() { return undoX() + undoW() - Modules.smallCapsWidth(font, "UNDO") - 18; }

    private void drawUndo(GuiGraphicsExtractor g, int mx, int my) {
        if (undo == null) return;
        long left = undoUntil - System.currentTimeMillis();
        // Expiry is found while drawing: once the time has passed, the snapshot is dropped and the
        // strip disappears.
        if (left <= 0) { undo = null; return; }
        int x = undoX(), y = undoY(), w = undoW();
        // drawn one stratum up so the panel does not cover it
        g.nextStratum();
        GlassKit.tip(g, x, y, w, 20);
        g.text(font, "Reset done", x + 8, y + 6, Modules.WHITE, false);
        int bw = Modules.smallCapsWidth(font, "UNDO") + 12;
        GlassKit.button(g, undoBtnX(), y + 3, bw, 14,
                in(mx, my, undoBtnX(), y + 3, bw, 14));
        Modules.smallCaps(g, font, "UNDO", undoBtnX() + 6, y + 6, Modules.WHITE, false);
        // Countdown line shrinking with the time left: 2500 ms left on a 100 px strip gives 46 px.
        g.fill(x + 4, y + 18, x + 4 + (int) ((w - 8) * left / 5000f), y + 19, -1997146633);
    }

    // ---- input ----

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        double mx = e.x(), my = e.y();
        // Only the left button is handled here.
        if (e.button() != 0) return super.mouseClicked(e, dbl);

        // the scrollbar takes the click first
        if (maxScroll() > 0) {
            // The thumb position is worked out as in rendering so grab can tell whether the press
            // hit the bar.
            int bar = barH();
            if (grab.click(mx, my, px() + pw() - 5, top(), viewH(),
                    (viewH() - bar) * scroll / maxScroll(), bar)) {
                scroll = grab.scrollAt(my, top(), viewH(), bar, maxScroll());
                return true;
            }
        }
        // The undo strip lies outside the panel, so it is checked before the header and the list.
        if (undo != null && in(mx, my, undoBtnX(), undoY() + 3,
                Modules.smallCapsWidth(font, "UNDO") + 12, 14)) {
            undoReset();
            return true;
        }
        if (in(mx, my, px() + PAD - 6, headY(), backW() + 6, 16)) {
            onClose();
            return true;
        }
        // A forced group only gets the lock message; otherwise the click flips the master switch
        // and saves.
        if (in(mx, my, onX(), headY(), 40, 16)) {
            if (Modules.forced(group.id) != null) com.fenrelix.client.ServerLocks
                    .tellLocked(group);
            else { group.enabled = !group.enabled; Modules.save(); }
            return true;
        }
        if (in(mx, my, resetX(), headY(), 50, 16)) { reset(); return true; }

        // Clicks outside the visible window never reach list entries, even those scrolled under
        // the header.
        if (!inView(mx, my)) return super.mouseClicked(e, dbl);
        for (Entry en : entries(top() - scroll)) {
            // Entries are hit by full card width and entry height; clicks in the gaps fall through
            // to the loop's end.
            if (!in(mx, my, cx(), en.y, cw(), en.h)) continue;
            if (en.kind == 2) return clickOptions(en, mx, my);
            if (en.kind != 1) return true;   // section heading – nothing to do

            Modules.Module c = en.m;
            // the switch turns the mod on/off, the rest of the card opens
            // or closes its options
            if (in(mx, my, toggleX(), en.y + 8, 34, 16)) {
                if (Modules.forced(c.id) != null) com.fenrelix.client.ServerLocks
                        .tellLocked(c);
                else c.enabled = !c.enabled;
                c.seenNew = true;
                Modules.save();
                return true;
            }
            // Clicking anywhere else on the card toggles its expansion, so opening one card
            // collapses the one open before.
            open = (open == c) ? null : c;
            c.seenNew = true;
            Modules.save();
            return true;
        }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (grab.dragging()) {
            // While the scrollbar is grabbed, drag position maps straight to a scroll offset.
            scroll = grab.scrollAt(e.y(), top(), viewH(), barH(), maxScroll());
            return true;
        }
        if (dragMod != null) { drag(e.x()); return true; }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        if (grab.release()) return true;
        // A slider drag saves only once, when it ends.
        if (dragMod != null) { dragMod = null; dragKey = null; Modules.save(); return true; }
        return super.mouseReleased(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (maxScroll() > 0) {
            // One wheel step moves 24 px whatever its size; a positive sy scrolls toward the top.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(sy) * 24));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void onClose() {
        // Saves before going back to the parent screen.
        Modules.save();
        minecraft.setScreen(parent);
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
