/*
 * Cancels creative-inventory clicks that LockSlots rejects, before vanilla handles them.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.LockSlots;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CreativeModeInventoryScreen.class)
public abstract class LockSlotsCreativeMixin {
    @Shadow private Slot destroyItemSlot;

    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
    private void noway$lockCreative(Slot slot, int slotId, int button, ContainerInput input, CallbackInfo ci) {
        // A shift-click on the creative destroy slot is checked separately, because that slot's
        // quick-move acts on the whole inventory rather than on one locked slot.
        // LockSlots.blocksTrash() decides it.
        if (slot != null && slot == destroyItemSlot && input == ContainerInput.QUICK_MOVE
                && LockSlots.blocksTrash()) { ci.cancel(); return; }
        // Every other click, including a null slot, goes through LockSlots.blocks with this
        // screen, slot, button and input type.
        if (LockSlots.blocks((AbstractContainerScreen<?>) (Object) this, slot, button, input)) ci.cancel();
    }
}
