// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.crafting.display;

/** A smithing table recipe: template, base item and addition. */
public record SmithingRecipeDisplay(SlotDisplay template, SlotDisplay base, SlotDisplay addition,
                                    SlotDisplay result, SlotDisplay craftingStation) implements RecipeDisplay {
}
