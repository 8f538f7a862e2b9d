// Stand-in for the game: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The slots of an open container screen, plus the stack held on the cursor. */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    /** Adds the slot and gives it the next slot number. */
    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The player's 27 main slots and then the 9 hotbar slots, at the usual layout from (left, top). */
    protected void addStandardInventorySlots(Inventory inventory, int left, int top) {
        Container inv = inventory;
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + row * 9 + 9, left + col * 18, top + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, left + col * 18, top + 58));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack == null ? ItemStack.EMPTY : stack;
    }

    /**
     * Applies one click. PICKUP: button 0 takes/places/merges/swaps the whole stack, button 1 half
     * or one item; slot -999 (outside) throws the cursor stack away. QUICK_MOVE: moves the stack
     * to the slots of the other container. SWAP: swaps with hotbar slot `button` (40 = offhand).
     * THROW: drops one item (button 0) or the stack (button 1) from the slot. PICKUP_ALL: gathers
     * matching stacks onto the cursor. QUICK_CRAFT (dragging) is left to the server.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.PICKUP && slotId == -999) {
            // No item entity is spawned in this stub; the game drops the whole stack, or one item
            // for button 1, into the world through the player.
            if (button == 0) setCarried(ItemStack.EMPTY);
            else if (!carried.isEmpty()) carried.shrink(1);
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        switch (input) {
            case PICKUP -> pickup(slot, button);
            case QUICK_MOVE -> {
                // a result slot that shows the same item again after the take (the next trade) moves again
                Item item = slot.getItem().getItem();
                while (quickMove(slot) && slot.hasItem() && slot.getItem().is(item)) { }
            }
            case SWAP -> swap(slot, player.getInventory(), button);
            case THROW -> {
                ItemStack in = slot.getItem();
                if (!carried.isEmpty() || in.isEmpty()) return;
                // The items just vanish in this stub; the game drops them into the world as an
                // item entity.
                in.shrink(button == 0 ? 1 : in.getCount());
                slot.set(in.isEmpty() ? ItemStack.EMPTY : in);
            }
            case PICKUP_ALL -> gather();
            default -> { }
        }
    }

    private void pickup(Slot slot, int button) {
        ItemStack in = slot.getItem();
        if (carried.isEmpty()) {
            if (in.isEmpty()) return;
            int n = button == 0 ? in.getCount() : (in.getCount() + 1) / 2;
            setCarried(in.copyWithCount(n));
            in.shrink(n);
            slot.set(in.isEmpty() ? ItemStack.EMPTY : in);
            return;
        }
        if (!slot.mayPlace(carried)) {
            // a result slot: take its stack onto a matching cursor stack
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, carried)
                    && carried.getCount() + in.getCount() <= carried.getMaxStackSize()) {
                carried.grow(in.getCount());
                slot.set(ItemStack.EMPTY);
            }
            return;
        }
        int max = slot.getMaxStackSize(carried);
        if (in.isEmpty()) {
            int n = Math.min(button == 0 ? carried.getCount() : 1, max);
            slot.set(carried.copyWithCount(n));
            carried.shrink(n);
        } else if (ItemStack.isSameItemSameComponents(in, carried)) {
            int n = Math.min(button == 0 ? carried.getCount() : 1, max - in.getCount());
            if (n <= 0) return;
            in.grow(n);
            carried.shrink(n);
            slot.set(in);
        } else if (carried.getCount() <= max) {
            slot.set(carried);
            setCarried(in);
            return;
        }
        if (carried.isEmpty()) setCarried(ItemStack.EMPTY);
    }

    private void gather() {
        if (carried.isEmpty()) return;
        // A single forward pass in this stub; the game takes non-full stacks before full ones over
        // two passes, and walks the slots backward for button 1.
        for (Slot s : slots) {
            int room = carried.getMaxStackSize() - carried.getCount();
            if (room <= 0) break;
            ItemStack in = s.getItem();
            if (in.isEmpty() || !s.mayPlace(in) || !ItemStack.isSameItemSameComponents(in, carried)) continue;
            int n = Math.min(room, in.getCount());
            carried.grow(n);
            in.shrink(n);
            s.set(in.isEmpty() ? ItemStack.EMPTY : in);
        }
    }

    /** True when the whole stack moved. */
    private boolean quickMove(Slot from) {
        ItemStack st = from.getItem();
        if (st.isEmpty()) return false;
        // first onto matching stacks, then into empty slots
        for (int pass = 0; pass < 2 && !st.isEmpty(); pass++) {
            for (Slot to : slots) {
                // Skips every slot of the same container in this stub; the game's menus choose
                // targets themselves, such as hotbar to main grid within the player's inventory.
                if (to.container == from.container || !to.mayPlace(st)) continue;
                ItemStack have = to.getItem();
                int max = to.getMaxStackSize(st);
                if (pass == 0 && !have.isEmpty() && ItemStack.isSameItemSameComponents(have, st)) {
                    int n = Math.min(st.getCount(), max - have.getCount());
                    if (n > 0) { have.grow(n); st.shrink(n); to.set(have); }
                } else if (pass == 1 && have.isEmpty()) {
                    int n = Math.min(st.getCount(), max);
                    to.set(st.copyWithCount(n));
                    st.shrink(n);
                }
                if (st.isEmpty()) break;
            }
        }
        boolean all = st.isEmpty();
        from.set(all ? ItemStack.EMPTY : st);
        return all;
    }

    private static void swap(Slot slot, Inventory inventory, int button) {
        Container inv = inventory;
        if (button < 0 || button >= inv.getContainerSize()) return;
        ItemStack other = inv.getItem(button);
        ItemStack in = slot.getItem();
        if (!other.isEmpty() && !slot.mayPlace(other)) return;
        inv.setItem(button, in);
        slot.set(other);
    }
}
