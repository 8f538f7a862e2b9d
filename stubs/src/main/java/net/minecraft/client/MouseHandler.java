// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/**
 * Mouse input: cursor position (in window pixels), button states, grab state; movement while
 * grabbed turns the player, clicks and scrolling go to the open screen.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;
    private boolean isLeftPressed;
    private boolean isMiddlePressed;
    private boolean isRightPressed;
    private double accumulatedDX;
    private double accumulatedDY;
    /** The button held since its press (with that press's modifiers), or null. */
    private MouseButtonInfo activeButton;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    // ---- events ----

    public void onMove(long window, double x, double y) {
        if (mouseGrabbed) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        Screen screen = minecraft.screen;
        Window w = minecraft.getWindow();
        // a held button drags on the open screen, in GUI pixels, with the press's modifiers
        if (!mouseGrabbed && screen != null && activeButton != null && w != null) {
            double sx = (double) w.getGuiScaledWidth() / Math.max(1, w.getScreenWidth());
            double sy = (double) w.getGuiScaledHeight() / Math.max(1, w.getScreenHeight());
            screen.mouseDragged(new MouseButtonEvent(x * sx, y * sy, activeButton), (x - xpos) * sx, (y - ypos) * sy);
        }
        xpos = x;
        ypos = y;
    }

    /** action: 1 press, 0 release (the GLFW values). */
    public void onButton(long window, MouseButtonInfo info, int action) {
        boolean down = action == GLFW.GLFW_PRESS;
        if (down) activeButton = info;
        else if (activeButton != null && activeButton.button() == info.button()) activeButton = null;
        switch (info.button()) {
            case GLFW.GLFW_MOUSE_BUTTON_LEFT -> isLeftPressed = down;
            case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> isRightPressed = down;
            case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> isMiddlePressed = down;
            default -> { }
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            Window w = minecraft.getWindow();
            MouseButtonEvent event = new MouseButtonEvent(getScaledXPos(w), getScaledYPos(w), info);
            if (down) {
                // Double clicks are never reported here; the game passes true for a second press
                // that comes soon after the first.
                if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event))
                    screen.mouseClicked(event, false);
            } else {
                screen.mouseReleased(event);
            }
        } else {
            InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(info.button());
            if (down) KeyMapping.click(key);
            KeyMapping.set(key, down);
        }
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.screen;
        // With no screen open the game changes the selected hotbar slot; here such scrolls are
        // dropped.
        if (screen != null) {
            Window w = minecraft.getWindow();
            double x = getScaledXPos(w), y = getScaledYPos(w);
            if (ScreenMouseEvents.allowMouseScroll(screen).invoker().allowMouseScroll(screen, x, y, xOffset, yOffset))
                screen.mouseScrolled(x, y, xOffset, yOffset);
        }
    }

    /** Applies the movement gathered since the last frame. */
    public void handleAccumulatedMovement() {
        if (mouseGrabbed) turnPlayer(1.0);
        accumulatedDX = 0;
        accumulatedDY = 0;
    }

    private void turnPlayer(double movementTime) {
        if (minecraft.player == null) return;
        // Raw pixel deltas are applied here; the game scales them by the sensitivity option and
        // applies invert-Y and smoothing.
        minecraft.player.turn(accumulatedDX * movementTime, accumulatedDY * movementTime);
    }

    // ---- grab ----

    public void grabMouse() {
        // The game also requires an active window, re-centres the cursor and closes any open
        // screen; here only the flag and the deltas change.
        mouseGrabbed = true;
        accumulatedDX = 0;
        accumulatedDY = 0;
    }

    /** Frees the cursor and puts it in the middle of the window. */
    public void releaseMouse() {
        if (!mouseGrabbed) return;
        mouseGrabbed = false;
        Window w = minecraft.getWindow();
        if (w != null) {
            xpos = w.getScreenWidth() / 2.0;
            ypos = w.getScreenHeight() / 2.0;
        }
    }

    public boolean isMouseGrabbed() { return mouseGrabbed; }

    // ---- state ----

    public double xpos() { return xpos; }

    public double ypos() { return ypos; }

    public double getScaledXPos(Window window) {
        return xpos * window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth());
    }

    public double getScaledYPos(Window window) {
        return ypos * window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight());
    }

    public boolean isLeftPressed() { return isLeftPressed; }

    public boolean isMiddlePressed() { return isMiddlePressed; }

    public boolean isRightPressed() { return isRightPressed; }
}
