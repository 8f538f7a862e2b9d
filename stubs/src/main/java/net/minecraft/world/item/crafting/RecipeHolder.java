// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.crafting;

/** A recipe as the recipe manager holds it. */
public record RecipeHolder<T extends Recipe<?>>(T value) {
}
