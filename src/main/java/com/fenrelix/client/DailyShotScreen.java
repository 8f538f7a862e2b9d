/*
 * Shows a centered panel with the day's shots from DailyShot in a two-column card grid, a row of
 * four buttons and a status line at the bottom. Drawing and click handling both take their
 * geometry from the same pw/ph/px/py/bx/by helpers, so the clickable areas line up with the drawn
 * buttons. The scroll field is clamped in mouseScrolled and subtracted from each card's y while
 * drawing. Opening the screen reloads DailyShot data when it is stale.
 */
package com.fenrelix.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** "Today" viewer: friends' shots posted so far today. */
public class DailyShotScreen extends Screen {
    private final Screen parent;
    private static final int TEXT = 0xFFF5F5F7, DIM = 0x88F5F5F7;
    private static final String[] BTN = {"Share", "Refresh", "Delete", "Back"};
    private int scroll;

    public DailyShotScreen(Screen parent) {
        super(Component.literal("Daily Snapshot"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Reloads only when the DailyShot.fake flag is set or the last load is more than 30 000 ms
        // old, so reopening the screen within half a minute reuses the list.
        if (DailyShot.fake || System.currentTimeMillis() - DailyShot.loadedAt > 30_000) DailyShot.refresh();
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }

    /**
     * Leaves a 16 px margin on each side, capped at 420; e.g. width 500 gives 420 and width 300
     * gives 268.
     */
    private int pw() { return Math.min(width - 32, 420); }

    private int ph() { return Math.min(height - 32, 300); }

    private int px() { return (width - pw()) / 2; }

    private int py() { return (height - ph()) / 2; }

    /**
     * Buttons sit right-aligned at a 58 px pitch (54 wide plus a 4 px gap); with pw 420 and px 40,
     * i=3 gives 390 and i=0 gives 216, so the last button ends 16 px inside the panel's right edge
     * at 460.
     */
    private int bx(int i) { return px() + pw() - 16 - (BTN.length - i) * 58 + 4; }

    private int by() { return py() + 10; }

    /**
     * Half-open test: a point on the right or bottom edge counts as outside.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        GlassKit.dim(g, width, height);
        GlassKit.panel(g, px(), py(), pw(), ph());
        Modules.smallCaps(g, font, "Today", px() + 16, py() + 14, TEXT, false);
        for (int i = 0; i < BTN.length; i++) {
            // Share is greyed while already posted or while a request is busy, Delete until
            // something is posted; greyed buttons never show hover.
            boolean off = (i == 0 && (DailyShot.posted || DailyShot.busy)) || (i == 2 && !DailyShot.posted);
            int x = bx(i), w = 54;
            GlassKit.button(g, x, by(), w, 16, !off && in(mx, my, x, by(), w, 16));
            String s = Modules.toSmallCaps(BTN[i]);
            g.text(font, s, x + (w - font.width(s)) / 2, by() + 4, off ? 0x55F5F5F7 : TEXT, false);
        }
        GlassKit.line(g, px() + 16, py() + 32, pw() - 32);

        List<DailyShot.Shot> l = DailyShot.shots;
        // Two columns with an 8 px gutter inside the 16 px inset; card height is the 16:9 image
        // height plus 14 px for the caption, e.g. pw 420 gives cw 190 and chh 106 + 14 = 120.
        int gx = px() + 16, gy = py() + 40, cw = (pw() - 32 - 8) / 2, chh = cw * 9 / 16 + 14;
        // Clips cards to the band below the divider and above the 22 px footer, so scrolled cards
        // don't draw over the buttons or the status text.
        g.enableScissor(px(), gy, px() + pw(), py() + ph() - 22);
        for (int i = 0; i < l.size(); i++) {
            DailyShot.Shot s = l.get(i);
            // Cards fill left to right, then down: column i % 2, row i / 2, with every row shifted
            // up by scroll.
            int x = gx + (i % 2) * (cw + 8), y = gy + (i / 2) * (chh + 8) - scroll;
            boolean hv = in(mx, my, x, y, cw, chh);
            GlassKit.card(g, x, y, cw, chh, hv, false);
            ClipImage.Tex t = DailyShot.image(s);
            int ih = cw * 9 / 16 - 4;
            if (t != null) ClipImage.draw(g, t, x + 2, y + 2, cw - 4, ih);
            else g.fill(x + 2, y + 2, x + cw - 2, y + 2 + ih, 0x22F5F5F7);
            // Whole hours, truncated, so 90 minutes shows "1h"; a timestamp that is not positive
            // shows nothing.
            String ago = s.at() > 0 ? ((System.currentTimeMillis() - s.at()) / 3_600_000) + "h" : "";
            g.text(font, s.name(), x + 4, y + ih + 5, TEXT, false);
            g.text(font, ago, x + cw - 4 - font.width(ago), y + ih + 5, DIM, false);
        }
        g.disableScissor();
        // Precedence: busy shows "...", then the status text, then the empty-list message, then a
        // hint that depends on posted.
        String st = DailyShot.busy ? "..." : DailyShot.status;
        if (l.isEmpty() && st.isEmpty()) st = "No snapshots from friends today";
        Modules.smallCaps(g, font, st.isEmpty()
                ? (DailyShot.posted ? "You shared today" : "Press F2, then share your shot") : st,
                px() + 16, py() + ph() - 16, DIM, false);
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // Left button only; a hit on any button's rectangle consumes the click, and Delete checks
        // posted again before acting.
        if (e.button() == 0)
            for (int i = 0; i < BTN.length; i++)
                if (in(e.x(), e.y(), bx(i), by(), 54, 16)) {
                    switch (i) {
                        case 0 -> DailyShot.share();
                        case 1 -> DailyShot.refresh();
                        case 2 -> {
                            if (DailyShot.posted) DailyShot.delete();
                        }
                        default -> onClose();
                    }
                    return true;
                }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Repeats the render geometry: pw() - 40 equals pw() - 32 - 8, each row is card height
        // plus the 8 px gap, and view is the clipped band height (py + 40 to py + ph - 22). Rows
        // round up, so 3 shots make 2 rows.
        int cw = (pw() - 40) / 2, rows = (DailyShot.shots.size() + 1) / 2;
        int total = rows * (cw * 9 / 16 + 22), view = ph() - 62;
        // One wheel notch up (sy = 1) moves 20 px toward the top; the result is clamped to [0,
        // total - view], which is 0 whenever the content fits.
        scroll = Math.max(0, Math.min(Math.max(0, total - view), scroll - (int) (sy * 20)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) { return super.keyPressed(e); }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
