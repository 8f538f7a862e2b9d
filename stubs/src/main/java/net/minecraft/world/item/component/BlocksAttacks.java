// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.component;

/** Marks an item that blocks attacks while used (a shield); blockDelaySeconds before it takes effect. */
public record BlocksAttacks(float blockDelaySeconds) {
}
