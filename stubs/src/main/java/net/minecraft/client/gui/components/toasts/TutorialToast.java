// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components.toasts;

/** A tutorial hint popup. */
public class TutorialToast implements Toast {
}
