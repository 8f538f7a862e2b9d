// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.crafting.display;

/** One recipe of the player's recipe book. */
public record RecipeDisplayEntry(RecipeDisplayId id, RecipeDisplay display) {
}
