/*
 * Modal confirmation screen for removing one chat window. It draws a centred panel over a dimmed
 * backdrop, showing the window's name and two buttons. Button positions come from the same helper
 * methods used for hit testing, so drawing and clicking stay aligned. Delete removes the window
 * from ChatWindows.WINS, saves, and returns to the parent screen; Cancel and Esc return without
 * changing anything.
 */
package com.fenrelix.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Confirmation before a chat window is deleted: its tabs and filters go with it.
 */
public class ChatDeleteScreen extends Screen {

    private static final int PW = 260;
    private static final int PH = 108;
    private static final int BW = 96;
    private static final int BH = 20;

    private final Screen parent;
    private final ChatWindows.Win win;

    public ChatDeleteScreen(Screen parent, ChatWindows.Win win) {
        super(Component.literal("Delete window"));
        this.parent = parent;
        this.win = win;
    }

    /**
     * The panel is centred. The buttons sit 14 px above the panel's bottom edge, one on each side
     * of the horizontal centre with an 8 px gap between them.
     */
    private int px() { return (width - PW) / 2; }
    private int py() { return (height - PH) / 2; }
    private int btnY() { return py() + PH - BH - 14; }
    private int cancelX() { return width / 2 - BW - 4; }
    private int deleteX() { return width / 2 + 4; }

    /**
     * Half-open bounds: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0x88000000);
        int x = px(), y = py();
        GlassKit.panel(g, x, y, PW, PH);

        String title = "DELETE WINDOW?";
        Modules.smallCaps(g, font, title, width / 2 - Modules.smallCapsWidth(font, title) / 2, y + 14, 0xfff5f5f7, false);
        GlassKit.line(g, x + 16, y + 30, PW - 32);

        // The window's own name and what is at stake.
        String name = font.plainSubstrByWidth(win.name, PW - 32);
        g.text(font, name, width / 2 - font.width(name) / 2, y + 40, 0xffe4e4ea, false);
        String info = "Its tabs and filters are gone for good.";
        g.text(font, info, width / 2 - font.width(info) / 2, y + 54, 0x99ffffff, false);

        int by = btnY();
        GlassKit.button(g, cancelX(), by, BW, BH, in(mx, my, cancelX(), by, BW, BH));
        Modules.smallCaps(g, font, "CANCEL", cancelX() + BW / 2 - Modules.smallCapsWidth(font, "CANCEL") / 2, by + 6,
                Modules.WHITE, false);
        boolean hd = in(mx, my, deleteX(), by, BW, BH);
        GlassKit.button(g, deleteX(), by, BW, BH, hd, true);
        // An extra glass pass over the delete button, drawn with a stronger value while hovered.
        Glass.draw(g, deleteX(), by, BW, BH, 7, 1, -1f, hd ? 0.9f : 0.6f, 0.4f);
        Modules.smallCaps(g, font, "DELETE", deleteX() + BW / 2 - Modules.smallCapsWidth(font, "DELETE") / 2, by + 6, 0xffffffff, false);

        super.extractRenderState(g, mx, my, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubled) {
        double mx = e.x(), my = e.y();
        // Only the left button is handled here; every other click goes to the default handling.
        if (e.button() == 0) {
            if (in(mx, my, cancelX(), btnY(), BW, BH)) { click(); onClose(); return true; }
            if (in(mx, my, deleteX(), btnY(), BW, BH)) {
                click();
                // Saving right after the removal makes the deletion persist before the screen
                // changes.
                com.fenrelix.client.ChatWindows.WINS.remove(win);
                com.fenrelix.client.ChatWindows.save();
                minecraft.setScreen(parent);
                return true;
            }
        }
        return super.mouseClicked(e, doubled);
    }

    /**
     * Sound failures are ignored, so the button still acts if playback throws.
     */
    private void click() {
        try { minecraft.getSoundManager().play(SimpleSoundInstance
                .forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F)); } catch (Exception ignored) {}
    }

    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
