// Stand-in for the game: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A shulker box screen: 3 rows of 9 box slots above the player's inventory. */
public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(int containerId, Inventory playerInventory, Container container) {
        super(containerId);
        // Plain slots here, so shulker boxes fit; there is no size check.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        addStandardInventorySlots(playerInventory, 8, 84);
    }
}
