// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * The player's slots: 0-8 hotbar, 9-35 main grid, 36-39 armour (feet, legs, chest, head),
 * 40 offhand.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;

    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory(Player player) {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= SELECTION_SIZE) throw new IllegalArgumentException("Invalid selected slot " + slot);
        selected = slot;
    }

    public ItemStack getSelectedItem() { return items[selected]; }

    @Override
    public int getContainerSize() { return items.length; }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.length) items[slot] = stack == null ? ItemStack.EMPTY : stack;
    }

    /**
     * Puts the stack into the main slots: first onto matching stacks, then into the first empty
     * slot. The stack's count shrinks by what was taken; true if all of it fit.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Matching stacks are searched in slot order in this stub; the game tries the selected
        // hotbar slot and the offhand first.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack have = items[i];
            if (!have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack)) {
                int room = Math.min(stack.getMaxStackSize(), 99) - have.getCount();
                int n = Math.min(room, stack.getCount());
                if (n > 0) {
                    have.grow(n);
                    stack.shrink(n);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                // The whole remainder goes into one slot, even past its max stack size; the game
                // caps each slot and spreads the rest.
                items[i] = stack.copy();
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }
}
