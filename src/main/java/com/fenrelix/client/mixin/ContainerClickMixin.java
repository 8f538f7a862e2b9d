/*
 * Catches container slot clicks at the start of slotClicked and lets two modules take them in
 * turn. A click that the lock check blocks never reaches SortItem, and a click that either module
 * takes skips vanilla handling.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.LockSlots;
import com.fenrelix.client.SortItem;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class ContainerClickMixin {
    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
    private void noway$sortPick(Slot slot, int id, int button, ContainerInput input, CallbackInfo ci) {
        // lock slots gets the click first
        if (LockSlots.blocks((AbstractContainerScreen<?>)(Object)this, slot, button, input)) { ci.cancel(); return; }
        // A true result from SortItem.slotClicked means it used the click, so the vanilla slot
        // action is cancelled.
        if (SortItem.slotClicked(slot)) ci.cancel();
    }
}
