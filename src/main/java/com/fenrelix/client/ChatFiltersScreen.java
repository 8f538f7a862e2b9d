/*
 * Edits a tab's include and exclude filter text in place. Each box's responder writes into the tab
 * on every keystroke, and the preset buttons set the include text. Because the tab changes as you
 * type, the constructor keeps the old values so that CANCEL and Esc can put them back; OKAY keeps
 * the current values and saves them through ChatWindows.save.
 */
package com.fenrelix.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Per-tab include and exclude filters. OKAY saves; CANCEL or Esc restore the old values. */
public class ChatFiltersScreen extends Screen {

    private static final int PW = 440;

    private final Screen parent;
    private final ChatWindows.Tab tab;
    /**
     * Snapshot taken in the constructor, not in init, so init running again on a resize cannot
     * replace the values to restore with edited ones.
     */
    private final String oInc, oExc;
    private EditBox only, never;

    public ChatFiltersScreen(Screen parent, ChatWindows.Tab tab) {
        super(Component.literal("Chat filters"));
        this.parent = parent;
        this.tab = tab;
        this.oInc = tab.include;
        this.oExc = tab.exclude;
    }

    /**
     * The 200 px panel is centred vertically but never placed closer than 6 px to the top.
     */
    private int top() { return Math.max(6, (height - 200) / 2); }

    @Override
    protected void init() {
        int x = (width - PW) / 2 + 14, w = PW - 28;
        int y = top() + 56;
        only = new EditBox(font, x, y, w, 18, Component.literal("only"));
        only.setHint(Component.literal("tell, msg, ->, whisper"));
        only.setMaxLength(300);
        only.setValue(tab.include);
        // The value is written straight into the tab; there is no separate apply step.
        only.setResponder(s -> tab.include = s);
        addRenderableWidget(only);
        y += 44;
        never = new EditBox(font, x, y, w, 18, Component.literal("never"));
        never.setHint(Component.literal("words that keep a message out"));
        never.setMaxLength(300);
        never.setValue(tab.exclude);
        never.setResponder(s -> tab.exclude = s);
        addRenderableWidget(never);

        y += 28;
        // The presets only replace the include text; the exclude text is left alone.
        String[][] presets = {
                {"WHISPERS", "whisper, ->, tell, msg, [from, [to, whispers"},
                {"PLAYERS", ""},
                {"MENTIONS", "@"},
                {"EVERYTHING", ""}};
        // Buttons run left to right, each as wide as its label plus 14 px, with 4 px gaps.
        int px = x;
        for (String[] pr : presets) {
            int bw = font.width(pr[0]) + 14;
            addRenderableWidget(Button.builder(Component.literal(pr[0]), b -> {
                tab.include = pr[1];
                // Setting the box value as well keeps the visible field in step with the tab.
                only.setValue(pr[1]);
            }).bounds(px, y, bw, 18).build());
            px += bw + 4;
        }

        y += 36;
        addRenderableWidget(Button.builder(Component.literal("CANCEL"), b -> {
            tab.include = oInc;
            tab.exclude = oExc;
            minecraft.setScreen(parent);
        }).bounds(width / 2 - 104, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("OKAY"), b -> {
            // The tab already holds the typed values, so OKAY only has to persist them.
            ChatWindows.save();
            minecraft.setScreen(parent);
        }).bounds(width / 2 + 4, y, 100, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(0, 0, width, height, 0x88000000);
        int x = (width - PW) / 2, t = top();
        GlassKit.panel(g, x, t, PW, 200);

        g.text(font, tab.name.toUpperCase() + " - FILTERS", x + 14, t + 12, 0xfff5f5f7, false);
        GlassKit.line(g, x + 14, t + 28, PW - 28);
        g.text(font, "Only messages with ...", x + 14, t + 44, 0xffe4e4ea, false);
        g.text(font, "Never messages with ...", x + 14, t + 88, 0xffe4e4ea, false);
        g.text(font, "Words are split by commas.  re:... = regular expression.  Empty = everything.",
                x + 14, t + 175, 0x77ffffff, false);

        super.extractRenderState(g, mx, my, delta);
    }

    @Override public void onClose() {
        // Esc backs out like CANCEL: restore whatever was there, do not half-save.
        tab.include = oInc;
        tab.exclude = oExc;
        minecraft.setScreen(parent);
    }
    @Override public boolean isPauseScreen() { return false; }
}
