// Stand-in for the game: only what the mod calls.
package net.minecraft.stats;

/** A player's statistics. */
public class StatsCounter {
}
