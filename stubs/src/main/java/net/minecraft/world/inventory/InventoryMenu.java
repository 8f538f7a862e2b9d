// Stand-in for the game: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own inventory screen. Slot numbers: 0 craft result, 1-4 craft grid, 5-8 armor
 * (head to feet), 9-35 main inventory, 36-44 hotbar, 45 offhand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    /**
     * Placing items in this grid works out no crafting result here, as the game's grid does.
     */
    private final Grid craftSlots = new Grid(4);
    private final Grid resultSlots = new Grid(1);

    /**
     * The active and owner arguments are ignored here; the game keeps them on the menu.
     */
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        addSlot(new ResultSlot(resultSlots, 0, 154, 28));
        for (int row = 0; row < 2; row++)
            for (int col = 0; col < 2; col++)
                addSlot(new Slot(craftSlots, col + row * 2, 98 + col * 18, 18 + row * 18));
        Container inv = inventory;
        // inventory slots 39..36 hold head, chest, legs, feet
        for (int i = 0; i < 4; i++)
            addSlot(new Slot(inv, 39 - i, 8, 8 + i * 18));
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inv, 40, 77, 62));
    }

    /** A small crafting-grid container owned by the menu. */
    private static final class Grid implements Container {
        private final NonNullList<ItemStack> items;

        Grid(int size) {
            items = NonNullList.withSize(size, ItemStack.EMPTY);
        }

        @Override public int getContainerSize() { return items.size(); }

        @Override public ItemStack getItem(int slot) { return items.get(slot); }

        @Override public void setItem(int slot, ItemStack stack) {
            items.set(slot, stack == null ? ItemStack.EMPTY : stack);
        }
    }
}
