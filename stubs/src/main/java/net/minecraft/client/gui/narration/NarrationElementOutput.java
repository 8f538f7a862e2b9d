// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.narration;

/** Where a widget writes its narration text; there is no narrator here. */
public interface NarrationElementOutput {
}
