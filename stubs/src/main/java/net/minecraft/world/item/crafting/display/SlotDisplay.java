// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;

/** What one slot of a shown recipe holds. */
public interface SlotDisplay {
    /** The stacks the slot can show (cycled through when more than one). */
    List<ItemStack> resolveForStacks(ContextMap context);
}
