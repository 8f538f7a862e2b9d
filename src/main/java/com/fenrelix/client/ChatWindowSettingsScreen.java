package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Editor for one chat window: name, background, rounded corners, fade, tabs, right-align and the
 * list of tabs. Each tab has a Filters button which opens ChatFiltersScreen.
 */
public class ChatWindowSettingsScreen extends Screen {

    private static final int PW = 460;
    private final Screen parent;
    private final ChatWindows.Win win;

    // Values at the window opening; leaving by CANCEL gives them back, leaving by OKAY keeps them.
    private final String oName;
    private final boolean oShow, oTabs, oRight;
    private final int oBg, oRound, oFade;
    /**
     * Each tab is copied field by field as strings, so later edits to the live Tab objects do not
     * reach this copy. The order is name, include, exclude, colour, sound, alsoMain, and restore()
     * reads the indexes in that order.
     */
    private final List<String[]> oTabsData = new ArrayList<>();
    private final int oActive;

    private int top;
    private int secY;                // top of the active tab section (colour swatches and sound)

    // The tab colour choices; -1 means no colour.
    private static final int[] COLORS = {-1, 0xFFD84A, 0x6BE38A, 0x6FA8FF, 0xFF7AC8, 0xFF9F45, 0xF5F5F7};
    private static final int SW = 20, SH = 14;

    public ChatWindowSettingsScreen(Screen parent, ChatWindows.Win win) {
        super(Component.literal("Chat window settings"));
        this.parent = parent;
        this.win = win;
        oName = win.name;
        oShow = win.show;
        oTabs = win.tabs;
        oRight = win.right;
        oBg = win.bg;
        oRound = win.round;
        oFade = win.fade;
        oActive = win.active;
        for (ChatWindows.Tab t : win.tabList)
            oTabsData.add(new String[]{t.name, t.include, t.exclude, String.valueOf(t.color), t.sound,
                    String.valueOf(t.alsoMain)});
    }

    @Override
    protected void init() {
        // Panel height: the fixed rows plus one row per tab.
        int n = win.tabList.size();
        // Example with 2 tabs: 160 + 44 + 26 + 40 + 68 = 338 pixels.
        int ph = 160 + n * 22 + 26 + 40 + 68;
        // If the panel is taller than the screen, it starts at 6 and does not go above the top.
        // For example, height 300 and ph 338 give (300 - 338) / 2 = -19, which becomes 6.
        top = Math.max(6, (this.height - ph) / 2);
        // There are two columns with a 10 pixel gap. With PW 460, w is 432 and col is 211.
        int x = (this.width - PW) / 2 + 14, w = PW - 28, col = (w - 10) / 2;
        int y = top + 36;

        EditBox name = new EditBox(this.font, x + 120, y, w - 120, 18, Component.literal("name"));
        name.setValue(win.name);
        name.setMaxLength(32);
        // Edits go straight into the window while typing. Only CANCEL, through restore(), undoes
        // them.
        name.setResponder(s -> win.name = s);
        addRenderableWidget(name);
        y += 24;

        addRenderableWidget(new Widgets.IntSlider(x, y, col, "Background", 0, 255, 5,
                () -> win.bg, v -> win.bg = v, v -> String.valueOf(v)));
        addRenderableWidget(new Widgets.IntSlider(x + col + 10, y, col, "Rounded corners", 0, 8, 1,
                () -> win.round, v -> win.round = v, v -> String.valueOf(v)));
        y += 24;
        addRenderableWidget(new Widgets.IntSlider(x, y, col, "Fade after (s)", 0, 120, 5,
                () -> win.fade, v -> win.fade = v, v -> v == 0 ? "stay" : v + " s"));
        addRenderableWidget(CycleButton.onOffBuilder(win.show).create(x + col + 10, y, col, 20,
                Component.literal("Show window"), (b, v) -> win.show = v));
        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(win.tabs).create(x, y, col, 20,
                Component.literal("Show tabs"), (b, v) -> win.tabs = v));
        addRenderableWidget(CycleButton.onOffBuilder(win.right).create(x + col + 10, y, col, 20,
                Component.literal("Align text right"), (b, v) -> win.right = v));
        y += 30;

        // ── TABS ──
        addRenderableWidget(Button.builder(Component.literal("+ NEW TAB"), b -> {
            ChatWindows.Tab t = new ChatWindows.Tab();
            t.name = "Tab " + (win.tabList.size() + 1);
            win.tabList.add(t);
            // A new tab turns the tab bar on, so the tab can be seen.
            win.tabs = true;
            // This runs init() again, so the new row, the taller panel and the moved sections
            // appear.
            rebuildWidgets();
        }).bounds(x + w - 90, y - 2, 90, 16).build());
        y += 16;

        for (int i = 0; i < win.tabList.size(); i++) {
            var t = win.tabList.get(i);
            // The tab name, then FILTERS opens that tab's list screen and X deletes the tab (at
            // least one stays). No patterns show here: each tab is only its name.
            EditBox tn = new EditBox(this.font, x, y, 190, 18, Component.literal("tab"));
            tn.setValue(t.name);
            tn.setMaxLength(16);
            // The responder is bound to this Tab object, not to index i.
            tn.setResponder(s -> t.name = s);
            addRenderableWidget(tn);
            addRenderableWidget(Button.builder(Component.literal("FILTERS"),
                    b -> minecraft.setScreen(new ChatFiltersScreen(this, t)))
                    .bounds(x + w - 128, y, 90, 18).build());
            addRenderableWidget(Button.builder(Component.literal("X"), b -> {
                // The last remaining tab can never be deleted.
                if (win.tabList.size() > 1) {
                    win.tabList.remove(t);
                    // Keeps active inside the shorter list. For example, with 3 tabs and active 2,
                    // deleting one gives active 1.
                    win.active = Math.max(0, Math.min(win.active, win.tabList.size() - 1));
                    rebuildWidgets();
                }
            }).bounds(x + w - 30, y, 24, 18).build());
            y += 22;
        }
        y += 6;

        // The active tab: its colour as swatches and its sound.
        secY = y;
        // This leaves room for the heading and the swatch row. swY is secY + 15, and with SH 14
        // the row ends at secY + 29.
        y += 36;
        ChatWindows.Tab at = ChatWindows.tab(win);
        addRenderableWidget(Button.builder(Component.literal(soundText(at)), b -> {
            String next = nextSound(at.sound);
            at.sound = next;
            b.setMessage(Component.literal(soundText(at)));
            ChatWindows.playSound(next);
            // Sound and alsoMain are saved at once. CANCEL still puts back their opening values,
            // because oTabsData holds them too.
            ChatWindows.save();
        }).bounds(x, y, col, 20).build());
        addRenderableWidget(CycleButton.onOffBuilder(at.alsoMain).create(x + col + 10, y, col, 20,
                Component.literal(Modules.toSmallCaps("Also show in main chat")),
                (b, v) -> { at.alsoMain = v; ChatWindows.save(); }));
        y += 26;

        // ── bottom: CANCEL / OKAY ──
        y += 8;
        addRenderableWidget(Button.builder(Component.literal("CANCEL"), b -> {
            // The values are put back before leaving, so the parent screen sees the old window.
            restore();
            minecraft.setScreen(parent);
        }).bounds(this.width / 2 - 104, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("OKAY"), b -> {
            ChatWindows.save();
            minecraft.setScreen(parent);
        }).bounds(this.width / 2 + 4, y, 100, 20).build());
    }

    /** The tab's sound button text, in small caps. */
    private static String soundText(ChatWindows.Tab t) {
        return Modules.toSmallCaps("Sound: " + ChatWindows.soundLabel(t.sound));
    }

    /**
     * The next sound in the cycle: none, then each of ChatWindows.SOUND_KEYS, then none again.
     */
    private static String nextSound(String cur) {
        String[] k = ChatWindows.SOUND_KEYS;
        // Null and empty both mean no sound. SOUND_KEYS must have at least one entry.
        if (cur == null || cur.isEmpty()) return k[0]; // none -> first
        for (int i = 0; i < k.length; i++) {
            if (k[i].equals(cur)) return i + 1 < k.length ? k[i + 1] : ""; // -> next, then back to none
        }
        return ""; // a sound not in the list -> none
    }

    /** The top-left corner of colour swatch number i, on the active tab's line. */
    private int swX(int i) { return (this.width - PW) / 2 + 14 + 120 + i * (SW + 6); }
    private int swY() { return secY + 15; }

    /** Give the window's values back to what they were at opening, and rewrite the tab list from them. */
    private void restore() {
        win.name = oName;
        win.show = oShow;
        win.tabs = oTabs;
        win.right = oRight;
        win.bg = oBg;
        win.round = oRound;
        win.fade = oFade;
        win.active = oActive;
        // New Tab objects replace the old ones. Any Tab field outside the six saved ones takes the
        // new Tab's default.
        win.tabList.clear();
        for (String[] d : oTabsData) {
            ChatWindows.Tab t = new ChatWindows.Tab();
            t.name = d[0];
            t.include = d[1];
            t.exclude = d[2];
            // The colour was stored with String.valueOf, so -1 (no colour) comes back as -1.
            t.color = Integer.parseInt(d[3]);
            t.sound = d[4];
            t.alsoMain = Boolean.parseBoolean(d[5]);
            win.tabList.add(t);
        }
        ChatWindows.save();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, this.width, this.height, 0x88000000);
        int x = (this.width - PW) / 2;
        // Before init() there are no children and no tab rows to count, so a fixed height of 200
        // is used.
        int ph = children().isEmpty() ? 200 : 160 + win.tabList.size() * 22 + 26 + 50 + 68;
        GlassKit.panel(g, x, top, PW, ph);
        g.text(font, win.name.toUpperCase() + " - SETTINGS", x + 14, top + 12, 0xFFF5F5F7, false);
        GlassKit.line(g, x + 14, top + 28, PW - 28);
        g.text(font, "Window name", x + 14, top + 41, 0xFFE4E4EA, false);
        // 96 + 6 is the four rows above the tabs (24 + 24 + 24 + 30 = 102). This is the y where
        // init() places + NEW TAB.
        g.text(font, "TABS", x + 14, top + 36 + 96 + 6, 0xFFC9CBD2, false);
        // The active-tab section: only once the widgets are built
        if (!children().isEmpty()) {
            ChatWindows.Tab at = ChatWindows.tab(win);
            Modules.smallCaps(g, font, "Active tab - " + at.name, x + 14, secY + 1, 0xFFC9CBD2, false);
            // The tab colour swatches; the current colour gets an outline.
            Modules.smallCaps(g, font, "Tab colour", x + 14, swY() + 3, 0xFFE4E4EA, false);
            for (int i = 0; i < COLORS.length; i++) {
                int sx = swX(i), sy = swY();
                boolean hov = mx >= sx && mx < sx + SW && my >= sy && my < sy + SH;
                GlassKit.swatch(g, sx, sy, SW, SH, COLORS[i] < 0 ? 0x16171C : COLORS[i], hov);
                if (COLORS[i] < 0) g.text(font, "-", sx + SW / 2 - font.width("-") / 2, sy + 3,
                        0xB8F5F5F7, false);
                // A colour not in COLORS gets no outline.
                if (at.color == COLORS[i]) g.outline(sx - 2, sy - 2, SW + 4, SH + 4, 0xE6FFFFFF);
            }
        }
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // Only the left button picks a swatch. A swatch hit is handled before the widgets and uses
        // up the click.
        if (e.button() == 0) {
            for (int i = 0; i < COLORS.length; i++) {
                if (e.x() >= swX(i) && e.x() < swX(i) + SW && e.y() >= swY() && e.y() < swY() + SH) {
                    ChatWindows.tab(win).color = COLORS[i];
                    ChatWindows.save();
                    return true;
                }
            }
        }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public void onClose() {
        // Escape keeps the changes, as OKAY does.
        ChatWindows.save();
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
