// Stand-in for the game: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A hopper screen: one row of 5 slots above the player's inventory. */
public class HopperMenu extends AbstractContainerMenu {
    public HopperMenu(int containerId, Inventory playerInventory, Container hopper) {
        // Unlike the game's, no container-size check or startOpen call is made here.
        super(containerId);
        for (int i = 0; i < 5; i++)
            addSlot(new Slot(hopper, i, 44 + i * 18, 20));
        addStandardInventorySlots(playerInventory, 8, 51);
    }
}
