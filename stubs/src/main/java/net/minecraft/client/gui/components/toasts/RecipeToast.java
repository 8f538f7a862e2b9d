// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components.toasts;

/** "New recipes unlocked!" */
public class RecipeToast implements Toast {
}
