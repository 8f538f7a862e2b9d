// Stand-in for the game: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** The output slot of a crafting grid: items can be taken out, never put in. */
public class ResultSlot extends Slot {
    /**
     * Taking from it uses up no ingredients here.
     */
    public ResultSlot(Container container, int slot, int x, int y) {
        super(container, slot, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }
}
