/*
 * Draws a static preview of the GlassKit and Glass controls on a dimmed backdrop, laid out in
 * labelled rows inside one centered panel, and returns to the parent screen from a BACK button.
 * Every position comes from px() and py(), recomputed from the current width and height on each
 * call, so drawing and click testing always agree. Mouse position is passed as hover flags into
 * GlassKit, which animates the rim per element position.
 */
package com.fenrelix.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Preview of the UI-component dialect in the current theme: buttons, tiles, pills, badges, a divider
 *  and a tooltip, plus a BACK button to the parent screen. */
public class GlassDemoScreen extends Screen {
    private static final int PW = 300, PH = 196;
    private static final int BW = 70, BH = 20;
    private final Screen parent;

    public GlassDemoScreen(Screen parent) { super(Component.literal("Glass demo")); this.parent = parent; }

    /**
     * Integer division centers the panel, for example width 427 gives (427 - 300) / 2 = 63.
     */
    private int px() { return (width - PW) / 2; }
    private int py() { return (height - PH) / 2; }
    /**
     * BACK sits 12px in from the panel's bottom-right corner, and both rendering and mouseClicked
     * use these helpers, so the hit area matches the drawn button.
     */
    private int backX() { return px() + PW - BW - 12; }
    private int backY() { return py() + PH - BH - 12; }

    /**
     * The box is half-open: with x 10 and w 70, the edge 80 is outside and 79 is inside.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0x66000000);
        int x = px(), y = py();
        GlassKit.panel(g, x, y, PW, PH);
        String title = "LIQUID GLASS  ·  " + Theme.styleName().toUpperCase(Locale.ROOT);
        int tw = Modules.smallCapsWidth(font, title);
        // The pill is the title width plus 10px padding on each side, and its hover box repeats
        // the same rectangle.
        GlassKit.pill(g, x + PW / 2 - tw / 2 - 10, y + 10, tw + 20, 14, in(mx, my, x + PW / 2 - tw / 2 - 10, y + 10, tw + 20, 14));
        Modules.smallCaps(g, font, title, x + PW / 2 - tw / 2, y + 13, Modules.WHITE, false);
        GlassKit.line(g, x + 16, y + 30, PW - 32);

        int by = y + 40, bx = x + 16;
        label(g, "BUTTON", bx, by - 8);
        GlassKit.button(g, bx, by, BW, BH, in(mx, my, bx, by, BW, BH));
        center(g, "NORMAL", bx, by, BW, BH);
        Glass.button(g, bx + BW + 8, by, BW, BH, 1f, false);                           // static: hover state as it settles
        center(g, "HOVER", bx + BW + 8, by, BW, BH);
        // The third column offset 156 equals two 70px buttons plus two 8px gaps.
        GlassKit.button(g, bx + 156, by, BW, BH, in(mx, my, bx + 156, by, BW, BH), true);
        center(g, "ON", bx + 156, by, BW, BH);

        // Each row starts 18px below the previous one, leaving room for its label drawn 8px above.
        int ty = by + BH + 18, th = 34;
        label(g, "TILE", bx, ty - 8);
        GlassKit.card(g, bx, ty, BW, th, in(mx, my, bx, ty, BW, th), false);
        tile(g, "Haifisch", "TANZ", bx, ty, BW);
        Glass.tile(g, bx + BW + 8, ty, BW, th, 1f, false);
        tile(g, "Hover", "SPORT", bx + BW + 8, ty, BW);
        GlassKit.card(g, bx + 156, ty, BW, th, in(mx, my, bx + 156, ty, BW, th), true);
        tile(g, "Chosen", "POSE", bx + 156, ty, BW);

        int ry = ty + th + 18;
        label(g, "PILL / BADGE / DIVIDER / TOOLTIP", bx, ry - 8);
        GlassKit.pill(g, bx, ry, 56, 14, in(mx, my, bx, ry, 56, 14));
        Modules.smallCaps(g, font, "PILL", bx + 28 - Modules.smallCapsWidth(font, "PILL") / 2, ry + 3, Modules.WHITE, false);
        GlassKit.badge(g, bx + 64, ry + 1, 34, 11);
        Modules.smallCaps(g, font, "TANZ", bx + 68, ry + 3, 0xD7C9CBD2, false);
        // The price badge holds the coin plus the text "600", and the divider then runs to the
        // panel's right 16px margin: it starts at bx + 104 + pw + 16 and its width subtracts that
        // offset from PW - 32.
        int pw = font.width("600") + 9;
        GlassKit.badge(g, bx + 104, ry + 1, pw + 6, 11);
        EmoteShopScreen.coin(g, bx + 107, ry + 3);
        g.text(font, "600", bx + 116, ry + 3, 0xF0FFD447, false);
        GlassKit.line(g, bx + 104 + pw + 16, ry + 7, PW - 32 - (104 + pw + 16));
        // tooltip sample — static, exactly as hover would place it
        int tx = bx + 180, tpw = 92, tph = 24;
        GlassKit.tip(g, tx, ry - 2, tpw, tph);
        g.text(font, "Tooltip", tx + 6, ry + 2, Modules.WHITE, false);
        g.text(font, "exact values here", tx + 6, ry + 12, Modules.DIM, false);

        String hint = "theme glass|classic|chrome|obsidian";
        g.text(font, hint, x + 16, backY() + 6, Modules.DIM, false);
        GlassKit.button(g, backX(), backY(), BW, BH, in(mx, my, backX(), backY(), BW, BH));
        center(g, "BACK", backX(), backY(), BW, BH);
        // Called after the custom drawing, so whatever Screen draws lands above the panel.
        super.extractRenderState(g, mx, my, dt);
    }

    private void tile(GuiGraphicsExtractor g, String name, String cat, int x, int y, int w) {
        g.text(font, name, x + 7, y + 6, Modules.WHITE, false);
        int cw = Modules.smallCapsWidth(font, cat);
        GlassKit.badge(g, x + 4, y + 19, cw + 8, 11);
        Modules.smallCaps(g, font, cat, x + 8, y + 21, 0xD7C9CBD2, false);
    }

    private void label(GuiGraphicsExtractor g, String s, int x, int y) {
        Modules.smallCaps(g, font, s, x, y, Modules.DIM, false);
    }

    private void center(GuiGraphicsExtractor g, String s, int x, int y, int w, int h) {
        // The vertical offset assumes 8px-tall glyphs, for example 7px inside a 20px button.
        Modules.smallCaps(g, font, s, x + w / 2 - Modules.smallCapsWidth(font, s) / 2, y + (h - 8) / 2 + 1, Modules.WHITE, false);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // Only a left click on BACK is consumed; other clicks pass to Screen.
        if (e.button() == 0 && in(e.x(), e.y(), backX(), backY(), BW, BH)) { onClose(); return true; }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public void onClose() {
        // Closing restores the parent instead of leaving no screen.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
