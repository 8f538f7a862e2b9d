// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.crafting.display;

/** A stonecutter recipe. */
public record StonecutterRecipeDisplay(SlotDisplay input, SlotDisplay result,
                                       SlotDisplay craftingStation) implements RecipeDisplay {
}
