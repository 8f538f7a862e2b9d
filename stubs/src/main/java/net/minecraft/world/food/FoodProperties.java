// Stand-in for the game: only what the mod calls.
package net.minecraft.world.food;

/** What eating an item restores. */
public record FoodProperties(int nutrition, float saturation) {
}
