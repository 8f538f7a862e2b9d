// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

/** How a pack behaves in the selection list. */
public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
