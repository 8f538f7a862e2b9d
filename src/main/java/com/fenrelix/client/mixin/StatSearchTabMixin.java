/*
 * Makes each stats-screen tab implement StatSearch.ListTab by returning its shadowed list. Once
 * the tab finishes its own layout, it hands that same list to StatSearch.layout, so StatSearch
 * works on the final vanilla size and position on every layout pass.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.StatSearch;

import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Exposes the tab's list and lets StatSearch lay it out after every layout pass. */
@Mixin(targets = "net.minecraft.client.gui.screens.achievement.StatsScreen$StatisticsTab")
public abstract class StatSearchTabMixin implements StatSearch.ListTab {
    @Shadow @Final protected AbstractSelectionList<?> list;

    @Override public AbstractSelectionList<?> noway$list() { return list; }

    /**
     * TAIL means vanilla has already placed the list when StatSearch adjusts it.
     */
    @Inject(method = "doLayout(Lnet/minecraft/client/gui/navigation/ScreenRectangle;)V", at = @At("TAIL"))
    private void noway$room(ScreenRectangle area, CallbackInfo ci) {
        StatSearch.layout(this.list);
    }
}
