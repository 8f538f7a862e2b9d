/*
 * Edits a caller-owned list of strings in place. Entries typed in the edit box are added on ENTER
 * or the ADD button, and each visible row gets an X button that removes it. Every add or remove
 * runs the onChange callback and then rebuilds the widgets, because init creates X buttons only
 * for rows in view, from scroll up to scroll plus rows(). The mouse wheel moves that window one
 * row at a time, and rendering draws the row text at the same y offsets as init's buttons.
 */
package com.fenrelix.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Glass-styled list editor. Type into the field, ENTER or ADD to add, X to remove.
 * Player names are lowercased on entry.
 */
public class NameListScreen extends Screen {
    private final Screen parent;
    private final String heading, hint;
    /**
     * Mutated directly by add and the X buttons, so the caller's list holds the edits as soon as
     * onChange runs.
     */
    private final List<String> names;
    private final Runnable onChange;
    private EditBox box;
    /**
     * Index of the first visible row, kept between zero and names.size() minus rows(), or zero
     * when everything fits.
     */
    private int scroll;
    // Field presets for non-name lists. Defaults keep the player-name behaviour,
    // lowercasing included.
    private String boxHint = "player name";
    private String emptyText = "Nobody yet.";
    private int maxLen = 16;
    private boolean lower = true;

    public NameListScreen(Screen parent, String heading, String hint, List<String> names, Runnable onChange) {
        super(Component.literal(heading));
        this.parent = parent;
        this.heading = heading;
        this.hint = hint;
        this.names = names;
        this.onChange = onChange;
    }

    /** Variant with field/empty-state text and a free-form (non-name) value. */
    public NameListScreen(Screen parent, String heading, String hint, List<String> names,
                          Runnable onChange, String boxHint, int maxLen, String emptyText) {
        this(parent, heading, hint, names, onChange);
        this.boxHint = boxHint;
        this.maxLen = maxLen;
        this.emptyText = emptyText;
        // Free-form values keep their case, so duplicates are matched case-sensitively.
        this.lower = false;
    }

    private static final int PW = 360, ROW = 22;
    /**
     * At least three rows. For example, a height of 300 gives (300 - 140) / 22 = 7 rows.
     */
    private int rows() { return Math.max(3, (height - 140) / ROW); }
    private int px() { return (width - PW) / 2; }

    private void add() {
        String n = box.getValue().trim();
        if (lower) n = n.toLowerCase(Locale.ROOT);
        // The check runs after trimming and lowercasing, so " Steve " becomes "steve" and is
        // rejected if already present; blank input returns without calling onChange.
        if (n.isEmpty() || names.contains(n)) return;
        names.add(n);
        onChange.run();
        box.setValue("");
        rebuildWidgets();
    }

    @Override
    protected void init() {
        int x = px() + 14;
        // Width 360 - 28 - 64 - 6 = 262 leaves room for the 64-wide ADD button and a 6-pixel gap.
        box = new EditBox(font, x, 54, PW - 28 - 64 - 6, 18, Component.literal("name"));
        box.setHint(Component.literal(boxHint));
        box.setMaxLength(maxLen);
        addRenderableWidget(box);
        addRenderableWidget(Button.builder(Component.literal("ADD"), b -> add())
                .bounds(px() + PW - 14 - 64, 53, 64, 20).build());
        int shown = Math.min(rows(), names.size() - scroll);
        for (int i = scroll; i < scroll + shown; i++) {
            String n = names.get(i);
            addRenderableWidget(Button.builder(Component.literal("X"), b -> {
                        names.remove(n);
                        onChange.run();
                        // Re-clamps after the list shrinks: with 10 names, 7 rows and scroll 3,
                        // removing one leaves a maximum of 2, so scroll becomes 2.
                        scroll = Math.max(0, Math.min(scroll, names.size() - rows()));
                        rebuildWidgets();
                    }).bounds(px() + PW - 14 - 24, 84 + (i - scroll) * ROW, 24, 18).build());
        }
        addRenderableWidget(Button.builder(Component.literal("DONE"), b -> onClose())
                .bounds(width / 2 - 40, height - 30, 80, 20).build());
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // ENTER adds only while the box has focus; other keys get the default handling.
        if (e.key() == GLFW.GLFW_KEY_ENTER && box.isFocused()) { add(); return true; } // ENTER adds
        return super.keyPressed(e);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0x99000000);
        int x = px();
        GlassKit.panel(g, x, 8, PW, height - 16);
        g.text(font, heading, x + 14, 18, 0xFFF5F5F7, false);
        g.text(font, hint, x + 14, 32, 0x77FFFFFF, false);
        GlassKit.line(g, x + 14, 46, PW - 28);
        int shown = Math.min(rows(), names.size() - scroll);
        for (int i = scroll; i < scroll + shown; i++)
            g.text(font, font.plainSubstrByWidth(names.get(i), 290), x + 16, 84 + (i - scroll) * ROW + 5, 0xFFF5F5F7, false);
        if (names.isEmpty()) g.text(font, emptyText, x + 16, 88, 0x99F5F5F7, false);
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int max = Math.max(0, names.size() - rows());
        if (max > 0) {
            int o = scroll;
            // One row per wheel notch whatever the magnitude; wheel up lowers scroll. The event is
            // consumed even at either end.
            scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(sy)));
            if (o != scroll) rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void onClose() { this.minecraft.setScreen(parent); }

    @Override
    public boolean isPauseScreen() { return false; }
}
