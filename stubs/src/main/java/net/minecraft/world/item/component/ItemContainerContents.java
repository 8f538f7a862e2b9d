// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

/** The stacks stored in a container item (a shulker box), slot by slot. */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /** Contents holding copies of the given stacks (empty stacks keep their slot). */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        if (items.stream().allMatch(ItemStack::isEmpty)) return EMPTY;
        List<ItemStack> copy = new ArrayList<>(items.size());
        for (ItemStack s : items) copy.add(s.copy());
        return new ItemContainerContents(List.copyOf(copy));
    }

    /** Copies of every slot, empty ones included. */
    public Stream<ItemStack> allItemsCopyStream() {
        return items.stream().map(ItemStack::copy);
    }

    /** Copies of the slots that hold something. */
    public Stream<ItemStack> nonEmptyItemCopyStream() {
        return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy);
    }
}
