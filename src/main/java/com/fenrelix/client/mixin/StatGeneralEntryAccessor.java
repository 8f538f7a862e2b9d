/*
 * Mixin accessor on a row of the stats screen's general list, returning the stat the row is for
 * and the component it displays.
 */
package com.fenrelix.client.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a general-stats row's stat and label. */
@Mixin(targets = "net.minecraft.client.gui.screens.achievement.StatsScreen$GeneralStatisticsList$Entry")
public interface StatGeneralEntryAccessor {
    @Accessor("stat") Stat<?> noway$stat();
    @Accessor("statDisplay") Component noway$display();
}
