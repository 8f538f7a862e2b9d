/*
 * Edits one colour as hue, saturation and brightness and reports it live. The constructor turns
 * the incoming 0xRRGGBB into h, s, v; clicking or dragging the disc or bar, or typing six hex
 * digits, rewrites those fields and calls apply, which passes rgb() to the callback. mouseClicked
 * sets a drag flag so later mouseDragged events keep going to the same control until mouseReleased
 * clears it. Each frame redraws the disc, bar, markers and swatch from h, s, v, so no cached
 * colour can go stale.
 */
package com.fenrelix.client;

import java.awt.Color;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * HSV colour picker in Noway's glass style: hue/saturation disc + brightness bar + hex field.
 * The chosen colour is pushed to the callback live as the user drags or types.
 */
public class ColorPickerScreen extends Screen {

    /**
     * R also sets the bar height (2R) and the hit areas; with CELL 2 the disc is filled in 2x2
     * blocks, 56 per row and column.
     */
    private static final int R = 56, CELL = 2;   // disc radius + pixel size (performance/quality)
    private static final int PW = 300, PH = 190;

    private final Screen parent;
    private final IntConsumer onPick;           // pushes the chosen 0xRRGGBB live as it changes
    private final String title;
    private float h, s, v;                      // h 0..1, s 0..1, v 0..1

    private EditBox hex;
    private boolean typing;                     // guard: hex field write must not re-enter the responder
    private boolean dragWheel, dragBar;

    public ColorPickerScreen(Screen parent, String title, int rgb, IntConsumer onPick) {
        super(Component.literal("Colour"));
        this.parent = parent; this.onPick = onPick; this.title = title;
        // Example: 0xFF8000 splits into 255, 128, 0, giving s = 1, v = 1 and a hue near 0.084.
        float[] hsv = Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, null);
        this.h = hsv[0]; this.s = hsv[1]; this.v = hsv[2];
    }

    /**
     * Every other position is derived from px/py, so when init runs again after a resize the
     * layout stays centred.
     */
    private int px() { return (width - PW) / 2; }
    private int py() { return (height - PH) / 2; }
    private int cx() { return px() + 16 + R; }            // disc centre
    private int cy() { return py() + 44 + R; }
    private int barX() { return cx() + R + 14; }
    /**
     * HSBtoRGB puts full alpha in the top byte; the mask keeps the callback and hex field at 24
     * bits.
     */
    private int rgb() { return Color.HSBtoRGB(h, s, v) & 0xffffff; }

    @Override
    protected void init() {
        hex = new EditBox(font, barX() + 20, py() + 44 + 70, 78, 18, Component.literal("hex"));
        hex.setMaxLength(7); hex.setValue(String.format("#%06X", rgb()));
        // Only exactly six hex digits after removing '#' are applied; shorter input is ignored and
        // bad digits throw, which is swallowed and leaves the colour unchanged. apply(false)
        // avoids rewriting the text while it is being typed.
        hex.setResponder(t -> {
            if (typing) return;
            try {
                String x = t.trim().replace("#", "");
                if (x.length() == 6) {
                    int c = Integer.parseInt(x, 16);
                    float[] hsv = Color.RGBtoHSB((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff, null);
                    h = hsv[0]; s = hsv[1]; v = hsv[2];
                    apply(false);
                }
            } catch (Exception ignored) {}
        });
        addRenderableWidget(hex);
        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(Component.literal("DONE"), b -> onClose())
                .bounds(px() + PW - 96, py() + PH - 30, 80, 20).build());
    }

    private void apply(boolean updateField) {
        onPick.accept(rgb());
        // The typing flag makes the responder return early, so setValue does not parse the text
        // back and replace h, s, v with values rounded through RGB.
        if (updateField) { typing = true; hex.setValue(String.format("#%06X", rgb())); typing = false; }
    }

    private void pickWheel(double mx, double my) {
        double dx = mx - cx(), dy = my - cy();
        double d = Math.sqrt(dx * dx + dy * dy);
        // atan2 returns -π..π; dividing by 2π, adding 1 and taking mod 1 maps it to 0..1. A point
        // straight above the centre gives -0.25 + 1 = 0.75. s is capped at 1, so dragging past the
        // rim stays on the edge.
        h = (float) (((Math.atan2(dy, dx) / (Math.PI * 2)) + 1.0) % 1.0);
        s = (float) Math.min(1.0, d / R);
        apply(true);
    }

    private void pickBar(double my) {
        // The bar runs from cy-R (v = 1) to cy+R (v = 0), clamped; a click at cy gives 1 - R/2R =
        // 0.5.
        v = (float) Math.max(0, Math.min(1, 1.0 - (my - (cy() - R)) / (R * 2.0)));
        apply(true);
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent e, boolean dbl) {
        double mx = e.x(), my = e.y();
        if (e.button() == 0) {
            double dx = mx - cx(), dy = my - cy();
            // a little slack around the rim so the edge is easy to grab
            if (dx * dx + dy * dy <= (R + 3) * (R + 3)) { dragWheel = true; pickWheel(mx, my); return true; }
            // The bar's hit area is 2 px wider on each side than the 12 px bar.
            if (mx >= barX() - 2 && mx < barX() + 14 && my >= cy() - R && my <= cy() + R) {
                dragBar = true; pickBar(my); return true;
            }
        }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent e, double dx, double dy) {
        if (dragWheel) { pickWheel(e.x(), e.y()); return true; }
        if (dragBar) { pickBar(e.y()); return true; }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent e) {
        dragBar = false; dragWheel = false; return super.mouseReleased(e);
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.fill(0, 0, width, height, 0x88000000);
        GlassKit.panel(g, px(), py(), PW, PH);
        g.text(font, title, px() + 16, py() + 14, 0xFFF5F5F7, false);
        GlassKit.line(g, px() + 16, py() + 30, PW - 32);

        // wheel disc (CELL-px pixels for speed)
        for (int y = -R; y < R; y += CELL) {
            for (int x = -R; x < R; x += CELL) {
                // Each block is sampled at (x+1, y+1), its centre, with the same angle formula as
                // pickWheel, so the colour drawn under the pointer matches the one picked; the
                // current v darkens the whole disc.
                double d = Math.sqrt((x + 1) * (x + 1) + (y + 1) * (y + 1));
                if (d > R) continue; // circle only
                float hh = (float) (((Math.atan2(y + 1, x + 1) / (Math.PI * 2)) + 1.0) % 1.0);
                g.fill(cx() + x, cy() + y, cx() + x + CELL, cy() + y + CELL,
                        0xff000000 | (Color.HSBtoRGB(hh, (float) (d / R), v) & 0xffffff));
            }
        }
        // selector ring
        int mxp = cx() + (int) Math.round(Math.cos(h * Math.PI * 2) * s * R);
        int myp = cy() + (int) Math.round(Math.sin(h * Math.PI * 2) * s * R);
        g.outline(mxp - 3, myp - 3, 7, 7, 0xff000000); g.outline(mxp - 2, myp - 2, 5, 5, 0xffffffff);

        // brightness bar (top=bright … bottom=black)
        for (int y = 0; y < R * 2; y += CELL) {
            g.fill(barX(), cy() - R + y, barX() + 12, cy() - R + y + CELL,
                    0xff000000 | (Color.HSBtoRGB(h, s, 1.0f - y / (float) (R * 2)) & 0xffffff));
        }
        // This reverses pickBar: v = 1 puts the marker at the top and v = 0 at the bottom.
        int by = cy() - R + Math.round((1f - v) * R * 2);
        g.fill(barX() - 3, by - 1, barX() + 15, by + 2, 0xffffffff);

        g.text(font, "HEX", barX() + 20, py() + 44 + 58, 0xAAF5F5F7, false);
        // The swatch above the hex field shows the current rgb().
        g.fill(barX() + 20, py() + 44, barX() + 20 + 78, py() + 44 + 44, 0xff000000 | rgb());
        g.outline(barX() + 20, py() + 44, 78, 44, 0x66ffffff);
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }

    @Override public boolean isPauseScreen() { return false; }
}
