// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components.toasts;

/** A popup in the top right; toasts with the same token replace each other. */
public interface Toast {
    Object NO_TOKEN = new Object();

    default Object getToken() {
        return NO_TOKEN;
    }
}
