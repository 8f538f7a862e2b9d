// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.recipebook;

import java.util.List;

import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;

/** The recipes of one entry of the recipe book (e.g. all the planks recipes). */
public class RecipeCollection {
    private final List<RecipeDisplayEntry> recipes;

    public RecipeCollection(List<RecipeDisplayEntry> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    public List<RecipeDisplayEntry> getRecipes() {
        return recipes;
    }
}
