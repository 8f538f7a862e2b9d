// Stand-in for the game: only what the mod calls.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isEscape() { return key == GLFW.GLFW_KEY_ESCAPE; }

    public boolean isConfirmation() {
        return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_KP_ENTER;
    }

    public boolean isUp() { return key == GLFW.GLFW_KEY_UP; }

    public boolean isDown() { return key == GLFW.GLFW_KEY_DOWN; }

    /**
     * The game takes Cmd instead of Ctrl on macOS; these stub shortcuts always need Ctrl.
     */
    public boolean isSelectAll() { return key == GLFW.GLFW_KEY_A && shortcutOnly(); }

    public boolean isCopy() { return key == GLFW.GLFW_KEY_C && shortcutOnly(); }

    public boolean isPaste() { return key == GLFW.GLFW_KEY_V && shortcutOnly(); }

    public boolean isCut() { return key == GLFW.GLFW_KEY_X && shortcutOnly(); }

    // Ctrl held without Shift or Alt.
    private boolean shortcutOnly() { return hasControlDown() && !hasShiftDown() && !hasAltDown(); }
}
