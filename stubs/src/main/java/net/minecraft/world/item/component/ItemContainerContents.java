// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.component;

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

    /** The contents the server sends for a container item: copies of the given slots. */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        // This stub copies every slot, trailing empties included, and never returns EMPTY; the
        // game's fromItems trims trailing empty slots.
        return new ItemContainerContents(items.stream().map(ItemStack::copy).toList());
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
