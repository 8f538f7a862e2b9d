// Stand-in for the game: only what the mod calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** A fixed-size inventory of item stacks. */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** The most items one slot of this container takes. */
    default int getMaxStackSize() {
        return 99;
    }
}
