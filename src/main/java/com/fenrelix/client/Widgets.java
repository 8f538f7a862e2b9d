/*
 * Supplies an integer slider for the settings screens that holds no value of its own. It reads
 * through a supplier and writes through a consumer, so the setting stays the single source. Mouse
 * input maps the pointer position along an inset track to a raw value, and the keys add or
 * subtract one step. Both paths go through snapping and clamping, and the setter is called only on
 * a real change. Drawing fetches the value again each frame, formats it with the supplied function
 * and lets GlassKit draw the track and knob.
 */
package com.fenrelix.client;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Small widgets the settings screens share. */
final class Widgets {
    private Widgets() {}

    /**
     * A whole-number slider, as tall as a button: the label on the left and the formatted value on
     * the right, the GlassKit track with its knob below them. A click or a drag puts the knob under
     * the mouse, the arrow keys move it one step; the value stays on min + n * step within min and
     * max, and every change goes to {@code set}. The value is read back from {@code get} each
     * frame, so a change made elsewhere shows at once.
     */
    static final class IntSlider extends AbstractWidget {
        /**
         * The label is kept apart from the widget message so it can be trimmed to fit each time it
         * is drawn.
         */
        private final String label;
        private final int min, max, step;
        private final IntSupplier get;
        private final IntConsumer set;
        private final IntFunction<String> format;

        IntSlider(int x, int y, int w, String label, int min, int max, int step,
                  IntSupplier get, IntConsumer set, IntFunction<String> format) {
            // The height is fixed at 20. The text row at y + 1 and the track at y + 15 are placed
            // to fit inside it.
            super(x, y, w, 20, Component.literal(label));
            this.label = label;
            this.min = min; this.max = max;
            // A step below 1 would never move the value.
            this.step = Math.max(1, step);
            this.get = get; this.set = set; this.format = format;
        }

        // The track is inset 3 px on each side, so the 6 px knob stays inside the widget at both
        // ends.
        private int trackX() { return getX() + 3; }
        private int trackW() { return getWidth() - 6; }

        /** The current value, clamped, since the getter may hold one from an older range. */
        private int value() { return Math.max(min, Math.min(max, get.getAsInt())); }

        /**
         * Snaps to the nearest step counted from min, then clamps. Example: min 5, step 5, v 13
         * gives 5 + round(8 / 5) * 5 = 15. The last step may overshoot a max that is off the grid,
         * and the clamp brings it back to max.
         */
        private int snap(int v) {
            // The division is done in float so Math.round picks the nearest step instead of
            // truncating. Halves round up: min 0, step 10, v 15 gives 20.
            int s = min + Math.round((v - min) / (float) step) * step;
            return Math.max(min, Math.min(max, s));
        }

        /** Hands the snapped value to the setter, only when it differs from the current one. */
        private void setTo(int v) {
            v = snap(v);
            // This compares against the raw getter, not value(). So when the getter holds an
            // out-of-range value, a snap that lands on the clamped bound is still written back.
            if (v != get.getAsInt()) set.accept(v);
        }

        /** The value under the mouse: the fraction along the track, clamped to 0..1. */
        private void setFromMouse(double mx) {
            // Math.max(1, trackW()) guards a widget 6 px wide or narrower, whose track width would
            // be 0 or negative. Example: widget at x 0, width 106, so the track is 3..103. With
            // the mouse at 53 and range 0..20, f is 0.5 and the value is 10.
            double f = Math.max(0, Math.min(1, (mx - trackX()) / Math.max(1, trackW())));
            setTo(min + (int) Math.round(f * (max - min)));
        }

        @Override
        public void onClick(MouseButtonEvent e, boolean doubleClick) { setFromMouse(e.x()); }

        @Override
        protected void onDrag(MouseButtonEvent e, double dx, double dy) { setFromMouse(e.x()); }

        @Override
        public boolean keyPressed(KeyEvent e) {
            // An inactive slider returns false, so the key passes on to other handlers.
            if (!isActive()) return false;
            // Left and down step back, right and up step on. From a value off the grid one step
            // still moves it: 7 with step 5 goes to 10 and to 5.
            int k = e.key();
            if (k == GLFW.GLFW_KEY_LEFT || k == GLFW.GLFW_KEY_DOWN) { setTo(value() - step); return true; }
            if (k == GLFW.GLFW_KEY_RIGHT || k == GLFW.GLFW_KEY_UP) { setTo(value() + step); return true; }
            return false;
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
            Font font = Minecraft.getInstance().font;
            int x = getX(), y = getY(), w = getWidth(), v = value();
            // hot brightens the label and the knob only while the slider is usable and either
            // hovered or focused.
            boolean hot = active && isHoveredOrFocused();
            String val = format.apply(v);
            // The value's width is measured first because the label's room depends on it. The 10
            // px covers both 2 px margins plus a gap between label and value.
            int vw = font.width(val);
            // The label gives way to the value: it is cut to what is left beside it.
            g.text(font, font.plainSubstrByWidth(label, w - vw - 10), x + 2, y + 1,
                    hot ? Modules.WHITE : Modules.DIM, false);
            // The value is right-aligned, 2 px in from the widget's right edge.
            g.text(font, val, x + w - 2 - vw, y + 1, active ? Modules.WHITE : Modules.DIM, false);
            // A range where min equals max draws the knob at the start instead of dividing by zero.
            float f = max == min ? 0f : (float) (v - min) / (max - min);
            // The track sits at y + 15, under the text row, and spans the inset track width.
            GlassKit.slider(g, trackX(), y + 15, trackW(), f, hot);
        }

        /**
         * Left empty, so the slider adds nothing to narration.
         */
        @Override
        protected void updateWidgetNarration(NarrationElementOutput out) {
        }
    }
}
