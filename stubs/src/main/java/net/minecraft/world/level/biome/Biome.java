// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.biome;

/** The climate of an area of a level. */
public class Biome {
}
