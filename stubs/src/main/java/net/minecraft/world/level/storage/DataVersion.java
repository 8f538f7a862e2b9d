// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.storage;

/** The number saved data is stamped with, and its series. */
public record DataVersion(int version, String series) {
}
