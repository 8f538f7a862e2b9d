// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.narration;

/** Something the narrator can read out. */
public interface NarratableEntry {
}
