// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The stacks inside a bundle. */
public record BundleContents(List<ItemStack> items) {
}
