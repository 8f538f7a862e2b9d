// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.crafting.display;

/** The number the server gave a recipe in the player's recipe book. */
public record RecipeDisplayId(int index) {
}
