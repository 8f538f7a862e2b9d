// Stand-in for the game: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** A dispenser or dropper screen: a 3x3 grid above the player's inventory. */
public class DispenserMenu extends AbstractContainerMenu {
    public DispenserMenu(int containerId, Inventory playerInventory, Container dispenser) {
        // Unlike the game's, no container-size check or startOpen call is made here.
        super(containerId);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 3; col++)
                addSlot(new Slot(dispenser, col + row * 3, 62 + col * 18, 17 + row * 18));
        addStandardInventorySlots(playerInventory, 8, 84);
    }
}
