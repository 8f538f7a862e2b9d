/*
 * Replaces the player-list key's isDown result in the HUD's tab-list step with TabEditor's answer,
 * which is given the real key state so it can keep vanilla behaviour or switch to a toggled one.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.TabEditor;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Toggle tab: the player list shows by TabEditor's toggled state instead of the held key. */
@Mixin(Gui.class)
public abstract class TabToggleMixin {
    /**
     * Only the key check inside extractTabList is changed; other uses of the key elsewhere keep
     * the raw state.
     */
    @ModifyExpressionValue(method = "extractTabList", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/KeyMapping;isDown()Z"))
    private boolean noway$tabDown(boolean held) {
        return TabEditor.tabDown(held);
    }
}
