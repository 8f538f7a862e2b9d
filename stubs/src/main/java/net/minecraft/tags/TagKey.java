// Stand-in for the game: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/** A named tag of T (blocks, items, fluids); membership is kept by the tagged things. */
public record TagKey<T>(Identifier location) {
    @Override
    public String toString() { return "TagKey[" + location + "]"; }
}
