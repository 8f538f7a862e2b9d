/*
 * Drives one integer slider through arrow keys, a click and drags, and checks by the list its
 * setter callback fills that every value is stepped, snapped to the step and clamped to the range,
 * and that a value equal to the current one makes no call.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class IntSliderTest {
    /**
     * A left-button press at a given x; y stays at 10, so only x decides the value.
     */
    private static MouseButtonEvent at(double x) { return new MouseButtonEvent(x, 10, new MouseButtonInfo(0, 0)); }
    private static KeyEvent key(int k) { return new KeyEvent(k, 0, 0); }

    // job 9: the sliders of the settings pages
    @Test
    void clickDragAndKeysStepAndClampTheValueThroughItsCallbacks() {
        // Size 50..200 in steps of 5; the track runs from x 3 to x 103.
        int[] v = {203};   // an old value past the range
        List<Integer> set = new ArrayList<>();
        // The getter reads v and the setter records each value before storing it. As a result, set
        // lists every call in order, and each key step starts from the last stored value.
        Widgets.IntSlider s = new Widgets.IntSlider(0, 0, 106, "Size", 50, 200, 5,
                () -> v[0], x -> { set.add(x); v[0] = x; }, x -> x + "%");

        s.keyPressed(key(GLFW.GLFW_KEY_LEFT));        // from the clamped 200
        // (43 - 3) / 100 = 0.4 of the track, and 50 + 0.4 × 150 = 110, already on a multiple of 5
        // from 50.
        s.mouseClicked(at(43), false);                // 40 % along: 110
        s.mouseDragged(at(44.4), 1.4, 0);             // 112 snaps back to 110: no change, no call
        // 0.43 × 150 = 64.5 above 50; 64.5 / 5 = 12.9 steps rounds to 13, giving 50 + 65 = 115.
        s.mouseDragged(at(46), 1.6, 0);               // 114.5 snaps to 115
        s.mouseDragged(at(500), 454, 0);              // past the end: max
        s.keyPressed(key(GLFW.GLFW_KEY_RIGHT));       // already at max: no call
        s.mouseDragged(at(-40), -540, 0);             // before the start: min
        s.keyPressed(key(GLFW.GLFW_KEY_LEFT));        // already at min: no call
        s.keyPressed(key(GLFW.GLFW_KEY_RIGHT));

        // 203 never appears: the first Left steps down from the clamp of 200, giving 195.
        assertEquals(List.of(195, 110, 115, 200, 50, 55), set);
    }
}
