/*
 * Mixin accessor returning the stats screen's private tab manager, which holds its tabs.
 */
package com.fenrelix.client.mixin;

import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.screens.achievement.StatsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the stats screen's tab manager. */
@Mixin(StatsScreen.class)
public interface StatsScreenAccessor {
    @Accessor("tabManager") TabManager noway$tabs();
}
