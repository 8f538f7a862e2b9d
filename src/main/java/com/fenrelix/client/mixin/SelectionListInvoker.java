/*
 * Invoker that swaps two entries of any selection list by index, calling the list's protected swap
 * method.
 */
package com.fenrelix.client.mixin;

import net.minecraft.client.gui.components.AbstractSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractSelectionList.class)
public interface SelectionListInvoker {
    /** Protected list-entry swap. */
    @Invoker("swap") void noway$swap(int a, int b);
}
