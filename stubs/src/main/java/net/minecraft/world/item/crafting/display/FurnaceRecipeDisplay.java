// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.crafting.display;

/** A smelting recipe (furnace, blast furnace, smoker, campfire). */
public record FurnaceRecipeDisplay(SlotDisplay ingredient, SlotDisplay result,
                                   SlotDisplay craftingStation) implements RecipeDisplay {
}
