/*
 * Accessor on the stats screen's item list. It reads which stat type column is sorted and the
 * comparator in use, and it calls the list's own sortItems so items can be re-sorted with any
 * given comparator.
 */
package com.fenrelix.client.mixin;

import java.util.Comparator;

import net.minecraft.stats.StatType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The item list's active sort column and comparator, plus vanilla's own sortItems. */
@Mixin(targets = "net.minecraft.client.gui.screens.achievement.StatsScreen$ItemStatisticsList")
public interface StatItemListAccessor {
    @Accessor("sortColumn") StatType<?> noway$sortColumn();
    @Accessor("itemStatSorter") Comparator noway$sorter();
    @SuppressWarnings("rawtypes")
    @Invoker("sortItems") void noway$sortItems(Comparator sorter);
}
