/*
 * Lets the player paint the custom crosshair on a grid of Crosshair.N by Crosshair.N cells, with
 * option widgets in a column to the right and an edit button row below. A left or right press on
 * the grid starts a stroke: one undo snapshot is pushed, drags paint or erase cells in
 * Crosshair.PIX, and the release saves once. Widgets write module settings and Crosshair.enemy
 * directly. Each frame draws the palette, the grid and the widgets, then the live crosshair on top
 * when the module is enabled.
 */
package com.fenrelix.client;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Pixel painter for the custom crosshair — 15x15 grid that draws live
 * on the screen. One screen for everything: colors, the dynamic enemy
 * color, the F5 toggle, undo / clear / copy / paste. Edits save on
 * release, so nothing is lost when the screen closes.
 */
public class CrosshairScreen extends Screen {

    /**
     * Screen pixels per grid cell, shared by layout, drawing and hit-testing so that clicks land
     * on the cell that is drawn.
     */
    private static final int CELL = 14;
    /**
     * Plain RGB values with no alpha. Black is 0x010101 because 0 in PIX marks an empty cell that
     * is not drawn, so painting pure 0 would erase.
     */
    private static final int[] PALETTE = {
            0xFFFFFF, 0x010101, 0xFF5555, 0xFFAA00, 0xFFFF55,
            0x55FF55, 0x55FFFF, 0x5555FF, 0xFF55FF, 0x9B6BFF, 0xAAAAAA
    };

    private final Screen parent;
    private final Modules.Module module = Modules.byId("crosshair");
    private int color = 0xFFFFFF;
    /**
     * painting is true only between a press on the grid and the release, and it routes drags and
     * the release to this screen. erase is fixed for the whole stroke by the button that started
     * it.
     */
    private boolean painting, erase;

    public CrosshairScreen(Screen parent) { super(Component.literal("Custom crosshair")); this.parent = parent; }

    private int gx() { return 24; }
    private int gy() { return 52; }

    @Override
    protected void init() {
        // The control column starts 24 px to the right of the grid's right edge.
        int x = gx() + Crosshair.N * CELL + 24;
        int y = 52, w = 150;
        addRenderableWidget(CycleButton.onOffBuilder(module.enabled)
                .create(x, y, w, 20, Component.literal("Custom crosshair"), (b, v) -> module.enabled = v));
        y += 24;
        addRenderableWidget(new Widgets.IntSlider(x, y, w, "Scale", 25, 300, 5,
                () -> module.o.scale, v -> module.o.scale = v, v -> v + "%"));
        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(module.flag("dynamic"))
                .create(x, y, w, 20, Component.literal("Enemy colour"),
                        (b, v) -> module.o.flags.put("dynamic", v)));
        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(module.flag("f5"))
                .create(x, y, w, 20, Component.literal("Show in F5"),
                        (b, v) -> module.o.flags.put("f5", v)));
        y += 24;
        // The shown value is the accent whose rgb matches the current enemy colour, or RED if none
        // matches.
        addRenderableWidget(CycleButton.builder(a -> Component.literal(a.label), Arrays.stream(CompassConfig.Accent.values())
                        .filter(a -> a.rgb == Crosshair.enemy).findFirst().orElse(CompassConfig.Accent.RED))
                .withValues(CompassConfig.Accent.values())
                .create(x, y, w, 20, Component.literal("Enemy"),
                        (b, v) -> Crosshair.enemy = v.rgb));
        y += 28;
        // The button row sits 10 px under the grid. The hint text is 36 px under it, just below
        // these 20 px buttons.
        int bx = gx(), by = gy() + Crosshair.N * CELL + 10, bw = 66;
        addRenderableWidget(Button.builder(Component.literal("Undo"), b -> Crosshair.undo())
                .bounds(bx, by, bw, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Clear"), b -> {
            // The undo snapshot is pushed before the grid is wiped, so Clear can be undone.
            Crosshair.pushUndo(); Arrays.fill(Crosshair.PIX, 0); Crosshair.save();
        }).bounds(bx + bw + 4, by, bw, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Copy"),
                b -> minecraft.keyboardHandler.setClipboard(Crosshair.encode()))
                .bounds(bx + 2 * (bw + 4), by, bw, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Paste"), b -> {
            Crosshair.pushUndo();
            // A snapshot is pushed first. If parse reports failure, undo pops that same snapshot
            // to restore the grid as it was before the paste.
            if (!Crosshair.parse(minecraft.keyboardHandler.getClipboard().trim())) Crosshair.undo();
            Crosshair.save();
        }).bounds(bx + 3 * (bw + 4), by, bw, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Reset"), b -> {
            Crosshair.pushUndo(); Crosshair.preset(); Crosshair.save();
        }).bounds(x, y, 72, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(x + 78, y, 72, 20).build());
    }

    private void paint(double mx, double my) {
        // Math.floor maps a point left of or above the grid to a negative cell that is rejected.
        // For example, x=20 gives -0.29, so -1. A plain int cast would give 0 and paint column 0.
        // With x=60, (60-24)/14 = 2.57, so column 2.
        int cx = (int) Math.floor((mx - gx()) / (double) CELL);
        int cy = (int) Math.floor((my - gy()) / (double) CELL);
        if (cx < 0 || cy < 0 || cx >= Crosshair.N || cy >= Crosshair.N) return;
        int v = erase ? 0 : color;
        // PIX is row-major: cell (cx, cy) is at cy*N + cx.
        if (Crosshair.PIX[cy * Crosshair.N + cx] != v) Crosshair.PIX[cy * Crosshair.N + cx] = v;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        // Widgets get the click first, so a click on a button never paints.
        if (super.mouseClicked(e, dbl)) return true;
        for (int i = 0; i < PALETTE.length; i++) {
            // Swatch i covers x from 24+22i to 24+22i+18 and y from 26 to 44, matching where the
            // swatches are drawn. Swatch 3 spans x 90 to 108.
            if (e.x() >= gx() + i * 22 && e.x() < gx() + i * 22 + 18 && e.y() >= 26 && e.y() < 44) {
                color = PALETTE[i]; return true;
            }
        }
        if (e.x() >= gx() && e.x() < gx() + Crosshair.N * CELL
                && e.y() >= gy() && e.y() < gy() + Crosshair.N * CELL) {
            // One snapshot per stroke, so a single Undo reverts the whole drag.
            Crosshair.pushUndo();
            painting = true;
            erase = e.button() == 1;
            paint(e.x(), e.y());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (painting) { paint(e.x(), e.y()); return true; }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        // Saving only at the end of a stroke avoids a write for every dragged cell.
        if (painting) { painting = false; Crosshair.save(); return true; }
        return super.mouseReleased(e);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0xAA000000);
        g.text(font, "CUSTOM CROSSHAIR", gx(), 10, Modules.WHITE, false);

        for (int i = 0; i < PALETTE.length; i++) {
            int x = gx() + i * 22;
            GlassKit.swatch(g, x, 26, 18, 18, PALETTE[i], PALETTE[i] == color);
        }

        int s = Crosshair.N * CELL;
        g.fill(gx(), gy(), gx() + s, gy() + s, 0xFF18181C);
        for (int i = 0; i < Crosshair.PIX.length; i++) {
            int x = gx() + (i % Crosshair.N) * CELL, y = gy() + (i / Crosshair.N) * CELL;
            // Stored colours have no alpha, so 0xFF000000 is added to draw them opaque.
            if (Crosshair.PIX[i] != 0) g.fill(x, y, x + CELL, y + CELL, 0xFF000000 | Crosshair.PIX[i]);
            // Each outline is CELL+1 wide, so neighbouring cells share a 1 px border line.
            g.outline(x, y, CELL + 1, CELL + 1, 0x22FFFFFF);
        }
        g.outline(gx(), gy(), s + 1, s + 1, 0x66FFFFFF);
        g.text(font, "Left click = paint, right click = erase", gx(), gy() + s + 36, 0x99FFFFFF, false);

        // Widgets are drawn over the grid, and the crosshair preview is drawn last so it is on top
        // of everything.
        super.extractRenderState(g, mx, my, dt);
        if (module.enabled) Crosshair.draw(g, minecraft, module);
    }

    @Override
    public void onClose() { Crosshair.save(); Modules.save(); minecraft.setScreen(parent); }
}
