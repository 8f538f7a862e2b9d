// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;

/** A shapeless crafting recipe: ingredients in any arrangement. */
public record ShapelessCraftingRecipeDisplay(List<SlotDisplay> ingredients, SlotDisplay result,
                                             SlotDisplay craftingStation) implements RecipeDisplay {
}
