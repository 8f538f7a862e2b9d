/*
 * Lists the chat windows held in ChatWindows.WINS as a scrollable page of rows, each with buttons
 * that open the settings, filters or delete screen for that window, above two global toggles that
 * save as soon as they change. init builds widgets only for the slice of windows starting at
 * scroll, and extractRenderState draws the names for the same slice at the same y steps, so labels
 * line up with their buttons. mouseScrolled moves scroll and rebuilds the widgets, and DONE or
 * Escape saves and returns to the parent screen.
 */
package com.fenrelix.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The chat windows screen. It lists the windows with their SETTINGS/FILTERS/X buttons, the two
 * toggles (font shadow, hide normal chat) and +NEW WINDOW, which opens the wizard; DONE saves and
 * goes back.
 */
public class ChatWindowsScreen extends Screen {

    /**
     * Panel width; init and extractRenderState both centre it with (width - PW) / 2.
     */
    private static final int PW = 520;
    private final Screen parent;
    private int top;
    /**
     * Index into ChatWindows.WINS of the first row shown; init clamps it because windows can be
     * deleted or the screen resized while it is kept.
     */
    private int scroll;          // first window line shown

    public ChatWindowsScreen(Screen parent) {
        super(Component.literal("No Way chat windows"));
        this.parent = parent;
    }

    /** Space-limited: how many window lines fit between the toggles and DONE. */
    private int rowsMax() { return Math.max(3, (this.height - 220) / 26); }

    @Override
    protected void init() {
        int x = (this.width - PW) / 2 + 16, w = PW - 32, right = x + w;
        top = 10;   // start right under the top
        // Keep the scroll position inside the list, so DONE stays reachable on small screens
        scroll = Math.max(0, Math.min(scroll, ChatWindows.WINS.size() - rowsMax()));
        // The y offsets here (52, +24, +34, +22) must match the label offsets in
        // extractRenderState, or the names and toggles drift away from their buttons. Before this,
        // scroll is clamped to [0, size - rowsMax]; with fewer windows than rows the upper bound
        // goes negative and Math.max turns it into 0.
        int y = top + 52;   // after title+hint+rule
        addRenderableWidget(CycleButton.onOffBuilder(ChatWindows.fontShadow).create(right - 150, y, 150, 18,
                Component.literal("Use font shadow"), (b, v) -> { ChatWindows.fontShadow = v; ChatWindows.save(); }));
        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(ChatWindows.hideVanilla).create(right - 150, y, 150, 18,
                Component.literal("Hide normal chat"), (b, v) -> { ChatWindows.hideVanilla = v; ChatWindows.save(); }));
        y += 34;
        // A null window asks the wizard for a brand-new window, and passing this as parent brings
        // the user back to this list.
        addRenderableWidget(Button.builder(Component.literal("+ NEW WINDOW"),
                b -> minecraft.setScreen(new ChatWizardScreen(this, null)))
                .bounds(right - 110, y - 2, 110, 18).build());
        y += 22;
        // rowsMax is (height - 220) / 26 but at least 3, so on a 480 px screen 10 rows fit. With 7
        // windows, 5 rows and scroll 3, shown = min(5, 4) = 4, covering indices 3 to 6.
        int shown = Math.min(rowsMax(), ChatWindows.WINS.size() - scroll);
        for (int i = scroll; i < scroll + shown; i++) {
            // Each button's lambda captures this iteration's window, so it acts on its own row
            // even after scrolling.
            var win = ChatWindows.WINS.get(i);
            addRenderableWidget(Button.builder(Component.literal("SETTINGS"),
                    b -> minecraft.setScreen(new ChatWindowSettingsScreen(this, win)))
                    .bounds(right - 200, y, 80, 20).build());
            // Filters are per tab, so this opens them for whichever tab ChatWindows.tab picks for
            // the window.
            addRenderableWidget(Button.builder(Component.literal("FILTERS"),
                    b -> minecraft.setScreen(new ChatFiltersScreen(this, ChatWindows.tab(win))))
                    .bounds(right - 116, y, 76, 20).build());
            // Deletion only happens through the confirmation dialog, which gets this screen as its
            // parent.
            addRenderableWidget(Button.builder(Component.literal("X"),
                    b -> minecraft.setScreen(new ChatDeleteScreen(this, win)))
                    .bounds(right - 34, y, 24, 20).build());
            y += 26;
        }
        // DONE is pinned 28 px above the bottom; the 220 px rowsMax leaves free keeps the rows
        // from running under it.
        addRenderableWidget(Button.builder(Component.literal("DONE"), b -> onClose())
                .bounds(this.width / 2 - 50, this.height - 28, 100, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, this.width, this.height, 0x99000000);
        int x = (this.width - PW) / 2;
        // Unlike the settings screen, this panel stretches down to 6 px above the bottom of the
        // screen.
        GlassKit.panel(g, x, top, PW, this.height - 6 - top);
        g.text(font, "CHAT WINDOWS", x + 16, top + 12, 0xFFF5F5F7, false);
        g.text(font, "Open the chat (T) in the game: drag a bar to move a window, its edges to resize it, "
                + "pull a tab out of the bar to make a window of its own.",
                x + 16, top + 26, 0x77FFFFFF, false);
        GlassKit.line(g, x + 16, top + 40, PW - 32);
        int y = top + 52;
        g.text(font, "Use font shadow", x + 16, y + 5, 0xFFE4E4EA, false);
        y += 24;
        g.text(font, "Hide normal chat while windows are on", x + 16, y + 5, 0xFFE4E4EA, false);
        y += 34;
        g.text(font, "CHAT WINDOWS", x + 16, y + 2, 0xFFC9CBD2, false);
        y += 20;
        // The window names next to their buttons
        int shown = Math.min(rowsMax(), ChatWindows.WINS.size() - scroll);
        // Draws the same slice init built buttons for, one name per 26 px row.
        for (int i = scroll; i < scroll + shown; i++) {
            var w = ChatWindows.WINS.get(i);
            g.text(font, w.name.toUpperCase() + (w.show ? "" : "  (hidden)"), x + 16, y + 6,
                    0xFFF5F5F7, false);
            y += 26;
        }
        // The rows loop drew nothing here, so y still points at the first row's place for this
        // hint.
        if (ChatWindows.WINS.isEmpty())
            g.text(font, "No extra window yet. Your normal chat stays as it is. Click + NEW WINDOW.",
                    x + 16, y + 6, 0x99FFFFFF, false);
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int max = Math.max(0, ChatWindows.WINS.size() - rowsMax());
        if (max > 0) {
            int old = scroll;
            // One row per wheel notch whatever the amount; a positive sy (wheel up) lowers scroll.
            // Widgets are rebuilt only when the value really moved, and the event is consumed even
            // at either end.
            scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(sy)));
            if (old != scroll) rebuildWidgets();
            return true;
        }
        // Everything fits, so scrolling here means nothing and is handed to Screen.
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void onClose() {
        // Saves here too, so leaving by Escape keeps the toggles just like DONE does.
        ChatWindows.save();
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
