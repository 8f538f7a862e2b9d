// Stand-in for the game: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A chest (or barrel, ender chest) screen: rows of 9 container slots above the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(int containerId, Inventory playerInventory, Container container, int rows) {
        // Unlike the game's ChestMenu, this never checks the container size or calls startOpen.
        super(containerId);
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        addStandardInventorySlots(playerInventory, 8, 31 + rows * 18);
    }
}
