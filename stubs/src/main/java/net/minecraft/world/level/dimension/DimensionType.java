// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.dimension;

/**
 * Only hasCeiling here.
 */
public record DimensionType(boolean hasCeiling) {
}
