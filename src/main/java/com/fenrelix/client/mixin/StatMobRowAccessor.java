/*
 * Mixin accessor returning the mob name component shown by one row of the stats screen's mob list.
 */
package com.fenrelix.client.mixin;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.gui.screens.achievement.StatsScreen$MobsStatisticsList$MobRow")
public interface StatMobRowAccessor {
    @Accessor("mobName") Component noway$mobName();
}
