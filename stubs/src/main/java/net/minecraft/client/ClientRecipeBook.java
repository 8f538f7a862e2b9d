// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.recipebook.RecipeCollection;

/** The recipes the player knows, grouped into collections. */
public class ClientRecipeBook {
    private final List<RecipeCollection> collections = new ArrayList<>();

    /** The live list of collections; adding to it adds to the book. */
    public List<RecipeCollection> getCollections() { return collections; }
}
