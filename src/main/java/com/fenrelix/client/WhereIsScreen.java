/*
 * Lets the player type an item query and browse matching remembered chests. Each edit of the text
 * box reruns WhereIs.find and resets the list to the top. The list is drawn as a window of rows
 * starting at scroll. A left click on a row hands that chest's position to WhereIs.mark and
 * returns to the parent screen. Drawing and click hit-testing repeat the same row geometry, so a
 * layout change must be made in both places.
 */
package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Item query box: matches from the Hover memory, nearest first, click → marked in the world. */
public class WhereIsScreen extends Screen {
    private static final int PW = 440, ROW = 20;
    private final Screen parent;
    private EditBox box;
    private List<WhereIs.Hit> hits = new ArrayList<>();
    private int scroll;

    public WhereIsScreen(Screen parent) {
        super(Component.literal("Where is my ..."));
        this.parent = parent;
    }

    private int px() { return (width - PW) / 2; }
    private int listY() { return 82; }
    /**
     * Rows that fit below the list, never fewer than 3; for example a height of 330 gives (330 -
     * 130) / 20 = 10 rows.
     */
    private int rows() { return Math.max(3, (height - 130) / ROW); }

    @Override
    protected void init() {
        box = new EditBox(font, px() + 14, 48, PW - 28, 18, Component.literal("item"));
        box.setHint(Component.literal("diamond, oak log, enchanted book ..."));
        box.setMaxLength(40);
        // The responder fires on every change of the text, and scroll is reset so a shorter new
        // result list is not viewed from past its end.
        box.setResponder(v -> { hits = WhereIs.find(minecraft, v); scroll = 0; });
        addRenderableWidget(box);
        setInitialFocus(box);
        addRenderableWidget(Button.builder(Component.literal("DONE"), b -> onClose())
                .bounds(width / 2 - 40, height - 30, 80, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0x99000000);
        int x = px();
        GlassKit.panel(g, x, 8, PW, height - 16);
        g.text(font, "WHERE IS MY ...", x + 14, 18, 0xFFF5F5F7, false);
        g.text(font, "Searches the chests you opened with Hover on. Click a chest to mark it for 90 s.",
                x + 14, 32, 0x77FFFFFF, false);

        // Rows actually visible from the scroll offset; for example 25 hits with scroll 17 and 10
        // rows shows 8.
        int shown = Math.min(rows(), hits.size() - scroll);
        for (int i = scroll; i < scroll + shown; i++) {
            WhereIs.Hit h = hits.get(i);
            int y = listY() + (i - scroll) * ROW;
            // The last 2 pixels of each row are a gap that is neither hovered nor clickable;
            // mouseClicked uses the same bounds.
            boolean hov = mx >= x + 14 && mx < x + PW - 14 && my >= y && my < y + ROW - 2;
            GlassKit.card(g, x + 14, y, PW - 28, ROW - 2, hov, false);
            g.text(font, h.count() + "x " + font.plainSubstrByWidth(h.sample(), 150), x + 20, y + 5, 0xFFF5F5F7, false);
            g.text(font, h.pos().getX() + " " + h.pos().getY() + " " + h.pos().getZ() + "   " + Math.round(h.dist()) + " m",
                    x + 230, y + 5, 0x99F5F5F7, false);
        }
        // A blank query also yields an empty list, so the message is shown only once something has
        // been typed.
        if (hits.isEmpty() && !box.getValue().isBlank()) {
            g.text(font, "Not in any chest you opened in this dimension.", x + 16, listY() + 4, 0x99F5F5F7, false);
        }
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        if (e.button() == 0) {
            int shown = Math.min(rows(), hits.size() - scroll);
            int x = px();
            for (int i = scroll; i < scroll + shown; i++) {
                int y = listY() + (i - scroll) * ROW;
                // Same hit rectangle as the hover test in extractRenderState, so the highlighted
                // row is the one that gets marked.
                if (e.x() >= x + 14 && e.x() < x + PW - 14 && e.y() >= y && e.y() < y + ROW - 2) {
                    WhereIs.mark(minecraft, hits.get(i).pos());
                    onClose();
                    return true;
                }
            }
        }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int max = Math.max(0, hits.size() - rows());
        // Moves one row per wheel event whatever its magnitude, and scrolling up lowers scroll; 25
        // hits with 10 rows clamps scroll to 0..15. When everything fits, the event goes to the
        // parent class.
        if (max > 0) { scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(sy))); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
