// Stand-in for the game: only what the mod calls.
package net.minecraft.stats;

public class StatType {
}
