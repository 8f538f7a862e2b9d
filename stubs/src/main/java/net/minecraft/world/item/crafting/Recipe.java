// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

/** A recipe; T is the kind of input it is crafted from. */
public interface Recipe<T> {
    /** Reads a recipe file. Recipe files are not parsed here, so every parse reports an error. */
    Codec<Recipe<?>> CODEC = new Codec<>() {
        @Override
        public <J> DataResult<Recipe<?>> parse(com.mojang.serialization.DynamicOps<J> ops, J input) {
            // The game's codec instead dispatches on the type field of the recipe file.
            return DataResult.error(() -> "recipe files are not read");
        }
    };

    /** How the recipe is shown in the recipe book. */
    List<RecipeDisplay> display();
}
