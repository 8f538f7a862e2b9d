/*
 * Lists Highlights.RULES with a toggle, edit and delete per row, two module flag pills, and New
 * rule, Undo and Done buttons. Each frame, extractRenderState draws everything and records every
 * clickable rectangle in hits, with an action code and a rule index. mouseClicked tests those
 * rectangles and passes a match to act, which changes rules or flags and saves. Edit and New open
 * RuleWizardScreen with this screen as parent. A deleted rule is kept for six seconds so Undo can
 * put it back.
 */
package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Rule manager. */
public class HighlightRulesScreen extends Screen {
    /**
     * PW is the panel width and ROW the height of one rule row, gap included.
     */
    private static final int PW = 300, ROW = 22;
    private final Screen parent;
    private int scroll;
    /**
     * The last deleted rule, its former index, and the time until Undo stays offered.
     */
    private Highlights.Rule undo;
    private int undoAt;
    private long undoUntil;

    // (x, y, w, h, action, rule-index) rebuilt each frame
    private final List<int[]> hits = new ArrayList<>();

    public HighlightRulesScreen(Screen parent) {
        super(Component.literal("Highlights"));
        this.parent = parent;
    }

    private int px() { return (width - PW) / 2; }
    /**
     * A height of 200 gives 160; 300 caps at 250.
     */
    private int ph() { return Math.min(height - 40, 250); } // always ≤ the screen
    private int py() { return (height - ph()) / 2; }
    /**
     * Leaves 112 pixels for the header and footer: 250 gives 6 rows, 160 gives 2.
     */
    private int visible() { return (ph() - 112) / ROW; }

    private static String sc(String s) { return Modules.toSmallCaps(s); }

    private void hit(int x, int y, int w, int h, int act, int idx) {
        hits.add(new int[]{x, y, w, h, act, idx});
    }

    private static boolean in(int mx, int my, int x, int y, int w, int h) {
        // Half-open bounds, so touching rectangles never both match a point.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Cleared first, or rectangles from the previous frame's layout would still take clicks.
        hits.clear();
        GlassKit.dim(g, width, height);
        int x = px(), y = py(), ph = ph();
        GlassKit.panel(g, x, y, PW, ph);
        g.text(font, sc("Highlights"), x + 14, y + 12, 0xFFF5F5F7, false);
        g.text(font, sc("rules"), x + PW - 14 - font.width(sc("rules")), y + 12, 0x88F5F5F7, false);
        GlassKit.line(g, x + 14, y + 26, PW - 28);

        Modules.Module m = Modules.byId("highlights");
        int fy = y + 32, fx = x + 14;
        // Codes 10 and 11 route these pills to the flag cases in act.
        fx = flagPill(g, mx, my, fx, fy, "Check own", m.flag("own"), 10);
        fx = flagPill(g, mx, my, fx + 6, fy, "Sounds", m.flag("sound"), 11);

        int ly = y + 54, rows = visible();
        List<Highlights.Rule> rules = Highlights.RULES;
        // Scroll is clamped here because mouseScrolled changes it without bounds. With 10 rules
        // and 6 rows it stays within 0..4.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rules.size() - rows)));
        for (int i = scroll; i < rules.size() && i < scroll + rows; i++) {
            Highlights.Rule r = rules.get(i);
            int ry = ly + (i - scroll) * ROW;
            boolean hov = in(mx, my, x + 10, ry, PW - 20, ROW - 2);
            GlassKit.row(g, x + 10, ry, PW - 20, ROW - 2, false, hov);

            // color swatch
            if (r.colorOn)
                GlassKit.swatch(g, x + 16, ry + 5, 10, 10, r.color, false);
            else g.outline(x + 16, ry + 5, 10, 10, 0x55F5F5F7);

            int tc = r.on ? 0xFFF5F5F7 : 0x66F5F5F7;
            String name = r.label();
            // Names wider than 96 pixels are cut to 92 plus an ellipsis.
            if (font.width(name) > 96) name = font.plainSubstrByWidth(name, 92) + "…";
            g.text(font, name, x + 32, ry + 3, tc, false);
            String sub = sc(r.fixed() ? "your name" : r.match)
                    + (r.hide ? "  " + sc("hide") : "")
                    + (r.bad ? "  " + sc("invalid pattern") : "");
            g.text(font, sub, x + 32, ry + 12, r.bad ? 0xFFFF6A6A : 0x77F5F5F7, false);

            // right side: toggle, edit, delete
            int ax = x + PW - 16;
            if (!r.fixed()) {
                ax -= 14; boolean h = in(mx, my, ax, ry + 3, 12, 14);
                g.text(font, "✕", ax + 2, ry + 6, h ? 0xFFF5F5F7 : 0x88F5F5F7, false);
                // Action codes: 1 toggle, 2 edit, 3 delete, 4 new, 5 undo, 6 done.
                hit(ax, ry + 3, 12, 14, 3, i);
            }
            ax -= 16; boolean h = in(mx, my, ax, ry + 3, 14, 14);
            g.text(font, "✎", ax + 3, ry + 6, h ? 0xFFF5F5F7 : 0x88F5F5F7, false);
            hit(ax, ry + 3, 14, 14, 2, i);
            ax -= 26;
            toggle(g, ax, ry + 5, r.on, in(mx, my, ax, ry + 5, 22, 10));
            hit(ax, ry + 5, 22, 10, 1, i);
            String hc = r.hitsToday() + "×";
            ax -= 6 + font.width(hc);
            g.text(font, hc, ax, ry + 6, 0x99F5F5F7, false);
            if (r.soundOn) {
                ax -= 12;
                g.text(font, "♪", ax, ry + 6, 0xBBF5F5F7, false);
            }
            if (!r.fixed()) {}
        }
        // With 6 rows the track is 132 high and the thumb 20. Ten rules at scroll 2 put the thumb
        // at 112 * 2/4 = 56.
        if (rules.size() > rows)
            GlassKit.scrollbar(g, x + PW - 8, ly, rows * ROW,
                    (int) ((rows * ROW - 20) * ((double) scroll / Math.max(1, rules.size() - rows))), 20);

        // footer
        int by = y + ph - 30;
        boolean hn = in(mx, my, x + 14, by, 110, 20);
        GlassKit.button(g, x + 14, by, 110, 20, hn);
        g.text(font, "+ " + sc("New rule"), x + 24, by + 6, 0xFFF5F5F7, false);
        hit(x + 14, by, 110, 20, 4, -1);

        // Once the six seconds pass, the button disappears and the saved rule is dropped.
        if (undo != null && System.currentTimeMillis() < undoUntil) {
            boolean hu = in(mx, my, x + 130, by, 70, 20);
            GlassKit.button(g, x + 130, by, 70, 20, hu);
            g.text(font, sc("UNDO"), x + 165 - font.width(sc("UNDO")) / 2, by + 6, 0xFFF5F5F7, false);
            hit(x + 130, by, 70, 20, 5, -1);
        } else undo = null;

        boolean hd = in(mx, my, x + PW - 74, by, 60, 20);
        GlassKit.button(g, x + PW - 74, by, 60, 20, hd);
        g.text(font, sc("DONE"), x + PW - 44 - font.width(sc("DONE")) / 2, by + 6, 0xFFF5F5F7, false);
        hit(x + PW - 74, by, 60, 20, 6, -1);
        super.extractRenderState(g, mx, my, dt);
    }

    private int flagPill(GuiGraphicsExtractor g, int mx, int my, int x, int y, String label, boolean on, int act) {
        String t = sc(label);
        int w = font.width(t) + 34;
        GlassKit.pill(g, x, y, w, 16, in(mx, my, x, y, w, 16));
        g.text(font, t, x + 8, y + 4, 0xFFF5F5F7, false);
        toggle(g, x + w - 24, y + 3, on, false);
        hit(x, y, w, 16, act, -1);
        return x + w;
    }

    static void toggle(GuiGraphicsExtractor g, int x, int y, boolean on, boolean hover) {
        GlassKit.button(g, x, y, 20, 10, hover, on);
        int k = on ? x + 11 : x + 1;
        g.fill(k, y + 1, k + 8, y + 9, on ? 0xFFF5F5F7 : 0x77F5F5F7);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        int mx = (int) e.x(), my = (int) e.y();
        if (e.button() == 0) {
            // Tested last to first so a later rectangle wins on overlap. The first match consumes
            // the click.
            for (int k = hits.size() - 1; k >= 0; k--) {
                int[] h = hits.get(k);
                if (in(mx, my, h[0], h[1], h[2], h[3])) { act(h[4], h[5]); return true; }
            }
        }
        return super.mouseClicked(e, dbl);
    }

    private void act(int a, int i) {
        List<Highlights.Rule> rules = Highlights.RULES;
        Modules.Module m = Modules.byId("highlights");
        switch (a) {
            case 1 -> { rules.get(i).on = !rules.get(i).on; Highlights.save(); }
            case 2 -> minecraft.setScreen(new RuleWizardScreen(this, rules.get(i)));
            case 3 -> {
                // Keeps the removed rule and its index for Undo.
                undo = rules.remove(i); undoAt = i;
                undoUntil = System.currentTimeMillis() + 6000;
                Highlights.save();
            }
            case 4 -> minecraft.setScreen(new RuleWizardScreen(this, ""));
            // Reinserts at the old index, clamped to the current size in case the list has shrunk.
            case 5 -> { if (undo != null) { rules.add(Math.min(undoAt, rules.size()), undo); undo = null; Highlights.save(); } }
            case 6 -> onClose();
            // Toggles the module's flag directly and saves the module settings, not the rules.
            case 10 -> { m.o.flags.put("own", !m.flag("own")); Modules.save(); }
            case 11 -> { m.o.flags.put("sound", !m.flag("sound")); Modules.save(); }
            default -> {}
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // One row per wheel notch; the bounds are applied on the next render.
        scroll -= (int) Math.signum(sy);
        return true;
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }

    @Override
    public boolean isPauseScreen() { return false; }
}
