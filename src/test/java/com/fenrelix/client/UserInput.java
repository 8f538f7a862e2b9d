/*
 * Feeds made-up input into the game's own keyboard and mouse handlers, passing the window handle,
 * so that screens and key bindings react as they would to a real user. Mouse points are given in
 * GUI pixels and scaled to window pixels before they reach the handler. Click and scroll move the
 * cursor first, so the event lands at that point.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;

/**
 * What a user does, handed to the game's own input handlers as GLFW would: keys, typed text, the
 * mouse (in GUI pixels), the wheel. Shared by the job tests.
 */
final class UserInput {
    private UserInput() {}

    /** Presses and releases a key with the given modifiers. */
    static void key(Minecraft mc, int key, int mods) {
        // A press always gets its matching release, so no key is left held for later tests. The
        // scancode is always 0.
        press(mc, key, mods);
        release(mc, key, mods);
    }

    static void press(Minecraft mc, int key, int mods) {
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(key, 0, mods));
    }

    static void release(Minecraft mc, int key, int mods) {
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_RELEASE, new KeyEvent(key, 0, mods));
    }

    /** Types the text into the open screen, one character at a time. */
    static void type(Minecraft mc, String text) {
        // Each Unicode code point is sent on its own, so a character outside the Basic
        // Multilingual Plane arrives as one event instead of two surrogate halves. The modifiers
        // are always 0.
        text.codePoints().forEach(c -> mc.keyboardHandler.charTyped(mc.getWindow().handle(), new CharacterEvent(c, 0)));
    }

    /** Moves the cursor to a point in GUI pixels. */
    static void move(Minecraft mc, double x, double y) {
        Window w = mc.getWindow();
        // Scales GUI pixels up to window pixels. With a window 854 wide and a GUI width of 427, x
        // = 10 becomes 20.
        mc.mouseHandler.onMove(w.handle(), x * w.getScreenWidth() / w.getGuiScaledWidth(),
                y * w.getScreenHeight() / w.getGuiScaledHeight());
    }

    static void button(Minecraft mc, int button, int mods, boolean down) {
        mc.mouseHandler.onButton(mc.getWindow().handle(), new MouseButtonInfo(button, mods),
                down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE);
    }

    /** Moves to (x, y) in GUI pixels and clicks the button there (0 left, 1 right). */
    static void click(Minecraft mc, double x, double y, int button, int mods) {
        move(mc, x, y);
        button(mc, button, mods, true);
        button(mc, button, mods, false);
    }

    static void click(Minecraft mc, double x, double y) {
        click(mc, x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0);
    }

    /** Turns the wheel at (x, y) in GUI pixels (positive: away from the user). */
    static void scroll(Minecraft mc, double x, double y, double amount) {
        move(mc, x, y);
        mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, amount);
    }
}
