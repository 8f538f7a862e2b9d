// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The recipes a server knows. */
public class RecipeManager {
    /**
     * Never filled here; the game loads recipes from data packs.
     */
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public Collection<RecipeHolder<?>> getRecipes() { return recipes; }
}
