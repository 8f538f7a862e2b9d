// Stand-in for the game: only what the mod calls.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** A key or button input with its GLFW modifier bits. */
public interface InputWithModifiers {
    int modifiers();

    default boolean hasShiftDown() { return (modifiers() & GLFW.GLFW_MOD_SHIFT) != 0; }

    default boolean hasControlDown() { return (modifiers() & GLFW.GLFW_MOD_CONTROL) != 0; }

    default boolean hasAltDown() { return (modifiers() & GLFW.GLFW_MOD_ALT) != 0; }
}
