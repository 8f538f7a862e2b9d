// Stand-in for the game: only what the mod calls.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

/** An advancement with its id. */
public record AdvancementHolder(Identifier id, Advancement value) {
}
