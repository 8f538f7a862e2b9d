// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;

/** A shaped crafting recipe: width x height ingredients, row by row. */
public record ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients,
                                          SlotDisplay result, SlotDisplay craftingStation) implements RecipeDisplay {
}
