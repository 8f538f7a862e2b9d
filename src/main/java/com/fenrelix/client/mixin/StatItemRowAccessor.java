/*
 * Mixin accessor returning the Item shown by one row of the stats screen's item list.
 */
package com.fenrelix.client.mixin;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.gui.screens.achievement.StatsScreen$ItemStatisticsList$ItemRow")
public interface StatItemRowAccessor {
    @Accessor("item") Item noway$item();
}
