// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** Keyboard input: passes keys to the open screen, Esc to the pause menu, the rest to the key mappings; keeps the clipboard. */
public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** action: 0 release, 1 press, 2 repeat (the GLFW values). */
    public void keyPress(long window, int action, KeyEvent event) {
        boolean down = action != GLFW.GLFW_RELEASE;
        Window w = minecraft.getWindow();
        if (w != null) w.setKeyPressed(event.key(), down);
        InputConstants.Key key = InputConstants.getKey(event);
        Screen screen = minecraft.screen;
        // the screenshot key works over screens too, and never reaches them
        if (down && minecraft.options.keyScreenshot.matches(event)) {
            if (action == GLFW.GLFW_PRESS)
                Screenshot.grab(minecraft.gameDirectory, minecraft.getMainRenderTarget(),
                        msg -> minecraft.execute(() -> minecraft.gui.getChat().addClientSystemMessage(msg)));
            return;
        }
        // On Esc with no screen open, pauseGame always gets false here; the game passes true while
        // F3 is held, which pauses without the menu.
        if (!down) {
            KeyMapping.set(key, false);
        } else if (screen != null) {
            if (ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event)) screen.keyPressed(event);
        } else if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            // Esc with no screen open (in a world) pauses the game
            if (action == GLFW.GLFW_PRESS) minecraft.pauseGame(false);
        } else {
            if (action == GLFW.GLFW_PRESS) KeyMapping.click(key);
            KeyMapping.set(key, true);
        }
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.screen;
        if (screen != null) screen.charTyped(event);
    }

    /**
     * Only this field is read and written; the game uses the system clipboard.
     */
    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { this.clipboard = text == null ? "" : text; }
}
