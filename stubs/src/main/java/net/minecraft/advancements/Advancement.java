// Stand-in for the game: only what the mod calls.
package net.minecraft.advancements;

import java.util.Optional;

/** An advancement; shown ones have a display. */
public record Advancement(Optional<DisplayInfo> display) {
}
