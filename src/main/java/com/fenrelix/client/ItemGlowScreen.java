/*
 * Edits the shared ItemGlow.cfg in a centred panel that does not pause the game. Every button and
 * slider writes straight into that config object and calls ItemGlow.save at once, so changes apply
 * and persist with no confirm step. Closing saves once more and returns to the screen that opened
 * it. Rendering draws the dimmed backdrop, the panel and the labels, lets the widgets draw, then
 * paints the colour swatches over the blank preset buttons.
 */
package com.fenrelix.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The New Item Glow window: colour, time, strength, range and a few switches. */
public class ItemGlowScreen extends net.minecraft.client.gui.screens.Screen {
    private static final int PW = 320, PH = 280;
    private static final int[] COLORS = {0xFFFFFF, 0xC0C0C8, 0xFFD54A, 0x55FF77,
            0x4FC3FF, 0xB56BFF, 0xFF5577};
    private final net.minecraft.client.gui.screens.Screen parent;

    public ItemGlowScreen(net.minecraft.client.gui.screens.Screen parent) {
        super(Component.literal("New Item Glow"));
        this.parent = parent;
    }

    private int px() { return (width - PW) / 2; }
    /**
     * Centred, but kept at least 8 px from the top when the window is shorter than the panel.
     */
    private int py() { return Math.max(8, (height - PH) / 2); }
    private static String onOff(String label, boolean on) { return label + ": " + (on ? "ON" : "OFF"); }

    private static ItemGlow.Cfg c() { return ItemGlow.cfg; }

    @Override
    protected void init() {
        Modules.Module m = Modules.byId("itemglow");
        // Content is inset 14 px on each side, so iw is 320 - 28 = 292.
        int x = px() + 14, y = py() + 30, iw = PW - 28;
        addRenderableWidget(net.minecraft.client.gui.components.Button
                .builder(Component.literal(onOff("NEW ITEM GLOW", m.enabled)), b -> {
                    // The on/off state lives on the Modules entry, not in the glow config, so it
                    // is saved through Modules.save.
                    m.enabled = !m.enabled; Modules.save();
                    b.setMessage(Component.literal(onOff("NEW ITEM GLOW", m.enabled)));
                }).bounds(x, y, iw, 20).build());
        y += 40;
        // colours
        int n = COLORS.length, sw = 20;
        for (int i = 0; i < n; i++) {
            final int col = COLORS[i];
            // Seven 20 px preset buttons with 4 px gaps take 168 px; ANY COLOUR fills the rest of
            // the row, starting at x + 172 with width 292 - 168 - 4 = 120.
            addRenderableWidget(net.minecraft.client.gui.components.Button
                    .builder(Component.empty(), b -> { c().rgb = col; ItemGlow.save(); })
                    .bounds(x + i * (sw + 4), y, sw, 20).build());
        }
        addRenderableWidget(net.minecraft.client.gui.components.Button
                .builder(Component.literal("ANY COLOUR"),
                        b -> minecraft.setScreen(new ColorPickerScreen(this, "GLOW COLOUR", c().rgb, v -> {
                            c().rgb = v;
                            ItemGlow.save();
                        })))
                .bounds(x + n * (sw + 4) + 4, y, iw - n * (sw + 4) - 4, 20).build());
        y += 28;
        addRenderableWidget(new Widgets.IntSlider(x, y, iw, "Strength", 10, 100, 5,
                () -> c().strength, v -> { c().strength = v; ItemGlow.save(); }, v -> v + " %"));
        y += 24;
        // The getter clamps to ALWAYS so that a larger stored value still shows at the slider's
        // top end, where timeText reads "always".
        addRenderableWidget(new Widgets.IntSlider(x, y, iw, "Glow for", 5, ItemGlow.ALWAYS, 5,
                () -> Math.min(c().seconds, ItemGlow.ALWAYS), v -> { c().seconds = v; ItemGlow.save(); },
                ItemGlow::timeText));
        y += 24;
        addRenderableWidget(new Widgets.IntSlider(x, y, iw, "Range", 8, 64, 4,
                () -> c().range, v -> { c().range = v; ItemGlow.save(); }, v -> v + " blocks"));
        y += 30;
        // Two toggles per row, each (292 - 6) / 2 = 143 px wide with a 6 px gap.
        int hw = (iw - 6) / 2;
        toggle(x, y, hw, "FADE OUT", () -> c().fade, () -> c().fade = !c().fade);
        toggle(x + hw + 6, y, hw, "PULSE", () -> c().pulse, () -> c().pulse = !c().pulse);
        toggle(x, y + 24, hw, "BRIGHT ITEMS", () -> c().bright, () -> c().bright = !c().bright);
        toggle(x + hw + 6, y + 24, hw, "THROUGH WALLS", () -> c().walls, () -> c().walls = !c().walls);
        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.literal("DONE"),
                b -> onClose()).bounds(width / 2 - 40, py() + PH - 28, 80, 20).build());
    }

    private void toggle(int x, int y, int bw, String label, java.util.function.BooleanSupplier on, Runnable flip) {
        addRenderableWidget(net.minecraft.client.gui.components.Button
                .builder(Component.literal(onOff(label, on.getAsBoolean())), b -> {
                    flip.run(); ItemGlow.save();
                    // The label is rebuilt from the supplier after flipping, so it shows the new
                    // state.
                    b.setMessage(Component.literal(onOff(label, on.getAsBoolean())));
                }).bounds(x, y, bw, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0x99000000);
        int x = px(), y = py();
        GlassKit.panel(g, x, y, PW, PH);
        g.fill(x + 14, y + 10, x + 18, y + 20, 0xFF000000 | c().rgb);
        g.text(font, "NEW ITEM GLOW", x + 24, y + 11, 0xFFF5F5F7, false);
        g.text(font, "COLOUR", x + 14, y + 60, 0x99F5F5F7, false);
        g.text(font, "Items glow after they land: drops, broken blocks, trees.",
                x + 14, y + PH - 46, 0x66F5F5F7, false);
        super.extractRenderState(g, mx, my, dt);
        // Swatches are painted after super so they sit on top of the empty preset buttons. cy = py
        // + 70 matches their row, and x + 14 + i * 24 matches their 24 px stride; the current
        // colour also gets a highlighted frame.
        int cy = y + 70;
        for (int i = 0; i < COLORS.length; i++) {
            int sx = x + 14 + i * 24, col = COLORS[i];
            GlassKit.swatch(g, sx + 4, cy + 4, 12, 12, col, col == c().rgb);
            if (col == c().rgb) GlassKit.row(g, sx + 1, cy + 1, 18, 18, true, false);
        }
    }

    @Override
    public void onClose() {
        ItemGlow.save();
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
