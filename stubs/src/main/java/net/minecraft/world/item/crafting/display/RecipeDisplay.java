// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.crafting.display;

/** How one recipe is shown: what it makes and at which station. */
public interface RecipeDisplay {
    SlotDisplay result();

    SlotDisplay craftingStation();
}
