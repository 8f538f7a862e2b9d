/*
 * Edits the AutoText.ENTRIES list in place through a scrolling table of widget rows, showing one
 * row per entry starting at index top. Each widget writes straight into its Entry, so edits need
 * no separate apply step, and AutoText.save runs only when the screen closes. Any structural
 * change (start listening, delete, add, scroll) updates top or listening and then calls
 * rebuildWidgets, which reruns init to lay the rows out again. While listening holds a row index,
 * keyPressed takes the next non-modifier key as that row's binding instead of passing it to the
 * screen.
 */
package com.fenrelix.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Auto Text editor. A table of rows, one per binding: the key button listens
 * for the next key press, then the text and the "only on server" fields fill
 * in. The text is sent as a chat message, or as a command if it starts with "/".
 */
class AutoTextScreen extends Screen {
    /**
     * Row height in pixels and the y of the first row; visible(), the row layout and the header
     * line at TOP - 11 all depend on these two.
     */
    private static final int ROW = 24;
    private static final int TOP = 58;
    private final Screen parent;
    /**
     * Index of the first entry shown; it can be left too large by a delete, and the clamp in init
     * corrects it on the next rebuild.
     */
    private int top;
    /**
     * Index of the row waiting for a key press, or -1 when no row is.
     */
    private int listening = -1;

    AutoTextScreen(Screen parent) {
        super(Component.literal("Auto Text"));
        this.parent = parent;
    }

    /**
     * Panel width, capped at 620 with at least 10 px of margin on each side; e.g. a width of 400
     * gives 380, and px() then gives 10 to center it.
     */
    private int pw() {
        return Math.min(this.width - 20, 620);
    }

    private int px() {
        return (this.width - this.pw()) / 2;
    }

    /**
     * Rows that fit between TOP and the 44 px kept for the bottom buttons, never fewer than 1;
     * e.g. a height of 240 gives (240 - 58 - 44) / 24 = 5.
     */
    private int visible() {
        return Math.max(1, (this.height - TOP - 44) / ROW);
    }

    @Override
    protected void init() {
        // Keeps the last page full, e.g. 7 entries with 5 visible allow top from 0 to 2; this is
        // also what repairs top after a delete shrinks the list.
        this.top = Math.max(0, Math.min(this.top, AutoText.ENTRIES.size() - this.visible()));
        int x = this.px() + 14, w = this.pw() - 28;
        int keyW = 92, srvW = 110, cdW = 40, delW = 20, gap = 4;
        // The text box takes whatever the fixed columns and four gaps leave; at full width 620, w
        // is 592 and textW is 314.
        int textW = w - keyW - srvW - cdW - delW - gap * 4;
        for (int i = this.top; i < Math.min(AutoText.ENTRIES.size(), this.top + this.visible()); i++) {
            final int idx = i;
            AutoText.Entry e = AutoText.ENTRIES.get(i);
            int y = TOP + (i - this.top) * ROW;
            int cx = x;
            this.addRenderableWidget(Button.builder(
                    Component.literal(this.listening == idx ? "> press a key <" : AutoText.keyName(e)),
                    b -> {
                        // Clicking only marks this row as listening; the rebuild relabels the
                        // button, and keyPressed stores the binding.
                        this.listening = idx;
                        this.rebuildWidgets();
                    }).bounds(cx, y, keyW, 20).build());
            cx += keyW + gap;
            EditBox t = new EditBox(this.font, cx, y + 2, textW, 16, Component.literal("text"));
            t.setMaxLength(256);
            t.setValue(e.text);
            // Responders write every keystroke straight into the entry; the server value is stored
            // trimmed.
            t.setResponder(v -> e.text = v);
            this.addRenderableWidget(t);
            cx += textW + gap;
            EditBox s = new EditBox(this.font, cx, y + 2, srvW, 16, Component.literal("server"));
            s.setMaxLength(80);
            s.setValue(e.server);
            s.setHint(Component.literal("everywhere"));
            s.setResponder(v -> e.server = v.trim());
            this.addRenderableWidget(s);
            cx += srvW + gap;
            this.addRenderableWidget(Button.builder(Component.literal(e.cooldown + " s"), b -> {
                // Cycles the wait through 0, 1, ... 10 and back to 0, relabelling only this button
                // without a rebuild.
                e.cooldown = (e.cooldown + 1) % 11;
                b.setMessage(Component.literal(e.cooldown + " s"));
            }).bounds(cx, y, cdW, 20).build());
            cx += cdW + gap;
            this.addRenderableWidget(Button.builder(Component.literal("x"), b -> {
                // Removing shifts the later indices, so any pending listening index is dropped
                // before rebuilding.
                AutoText.ENTRIES.remove(idx);
                this.listening = -1;
                this.rebuildWidgets();
            }).bounds(cx, y, delW, 20).build());
        }
        Button add = Button.builder(Component.literal("+ ADD LINE"), b -> {
            AutoText.ENTRIES.add(new AutoText.Entry());
            // A new line starts listening for its key at once, and top scrolls so it lands on the
            // last page, e.g. 7 entries with 5 visible set top to 2.
            this.listening = AutoText.ENTRIES.size() - 1;
            this.top = Math.max(0, AutoText.ENTRIES.size() - this.visible());
            this.rebuildWidgets();
        }).bounds(this.px() + 14, this.height - 30, 100, 20).build();
        // Adding is disabled once the list has reached AutoText.MAX entries.
        add.active = AutoText.ENTRIES.size() < AutoText.MAX;
        this.addRenderableWidget(add);
        this.addRenderableWidget(Button.builder(Component.literal("DONE"), b -> this.onClose())
                .bounds(this.px() + this.pw() - 14 - 80, this.height - 30, 80, 20).build());
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // The range check guards against a listening index left past the end of the list.
        if (this.listening >= 0 && this.listening < AutoText.ENTRIES.size()) {
            int k = e.key();
            // Lone modifiers do not count as the key, keep waiting for one that does.
            if (k == GLFW.GLFW_KEY_LEFT_CONTROL || k == GLFW.GLFW_KEY_RIGHT_CONTROL || k == GLFW.GLFW_KEY_LEFT_SHIFT
                    || k == GLFW.GLFW_KEY_RIGHT_SHIFT || k == GLFW.GLFW_KEY_LEFT_ALT || k == GLFW.GLFW_KEY_RIGHT_ALT)
                return true;
            AutoText.Entry en = AutoText.ENTRIES.get(this.listening);
            // Escape clears the binding instead of closing the screen, because this branch returns
            // true before super can see the key.
            if (k == GLFW.GLFW_KEY_ESCAPE) {
                en.key = -1;
                en.mods = 0;
            } else {
                // Maps the GLFW modifier bits (shift 1, control 2, alt 4) into AutoText's own
                // flags.
                int m = e.modifiers(), mods = 0;
                if ((m & 2) != 0) mods |= AutoText.CTRL;
                if ((m & 1) != 0) mods |= AutoText.SHIFT;
                if ((m & 4) != 0) mods |= AutoText.ALT;
                en.key = k;
                en.mods = mods;
            }
            this.listening = -1;
            this.rebuildWidgets();
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int max = Math.max(0, AutoText.ENTRIES.size() - this.visible());
        // A positive sy moves top back one row and a negative sy moves it forward one, clamped to
        // 0..max; nothing is rebuilt when the clamp leaves top unchanged.
        int n = Math.max(0, Math.min(max, this.top - (int) Math.signum(sy)));
        if (n != this.top) {
            this.top = n;
            this.rebuildWidgets();
        }
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, this.width, this.height, 0x99000000);
        int x = this.px(), w = this.pw();
        GlassKit.panel(g, x, 8, w, this.height - 16);
        g.text(this.font, Modules.toSmallCaps("Auto Text"), x + 14, 18, 0xFFF5F5F7, false);
        g.text(this.font, "Key in game sends the line, /text runs a command. "
                + "{x} {y} {z} {coords} {name} {server} {health} {dim}", x + 14, 30, 0x77FFFFFF, false);

        // The header columns repeat init's widths and gaps so the labels sit over their widgets; w
        // - 14 - 14 matches init's w - 28.
        int hy = TOP - 11, keyW = 92, srvW = 110, cdW = 40, delW = 20, gap = 4;
        int textW = w - 14 - 14 - keyW - srvW - cdW - delW - gap * 4;
        int c = 0x99E8ECF2;
        g.text(this.font, Modules.toSmallCaps("key"), x + 14, hy, c, false);
        String mh = Modules.toSmallCaps("message or /command");
        // Falls back to a shorter label when the text column is too narrow for the full one.
        if (this.font.width(mh) > textW - 4) mh = Modules.toSmallCaps("message");
        g.text(this.font, mh, x + 14 + keyW + gap, hy, c, false);
        g.text(this.font, Modules.toSmallCaps("only on server"), x + 14 + keyW + textW + gap * 2, hy, c, false);
        g.text(this.font, Modules.toSmallCaps("wait"), x + 14 + keyW + textW + srvW + gap * 3, hy, c, false);

        if (AutoText.ENTRIES.isEmpty())
            g.text(this.font, "No lines yet. Add one, press its key, type the text.", x + 14, TOP + 6, 0x77FFFFFF, false);
        int max = Math.max(0, AutoText.ENTRIES.size() - this.visible());
        if (max > 0) {
            int track = this.visible() * ROW;
            // Thumb length is proportional to the share of rows shown, with a minimum of 12; e.g.
            // 10 entries with 5 visible give track 120 and bar 60, and the thumb offset runs from
            // 0 to 60 as top goes from 0 to max 5.
            int bar = Math.max(12, track * this.visible() / AutoText.ENTRIES.size());
            GlassKit.scrollbar(g, x + w - 8, TOP, track, (track - bar) * this.top / max, bar);
        }
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public void onClose() {
        // Saves before returning to the parent screen, so edits made through the responders
        // persist.
        AutoText.save();
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
