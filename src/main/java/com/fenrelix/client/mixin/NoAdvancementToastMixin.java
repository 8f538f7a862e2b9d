/*
 * Filters toasts at ToastManager.addToast. NoAdvancementToast.drop decides for each toast, and a
 * dropped toast is cancelled at the method's head so it never enters the queue.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.NoAdvancementToast;

import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drops the advancement (and, if chosen, recipe and tutorial) popups before they are queued. */
@Mixin(ToastManager.class)
public abstract class NoAdvancementToastMixin {

    @Inject(method = "addToast(Lnet/minecraft/client/gui/components/toasts/Toast;)V", at = @At("HEAD"), cancellable = true)
    private void noway$drop(Toast toast, CallbackInfo ci) {
        // A toast for which drop returns false goes on to vanilla's queue unchanged.
        if (NoAdvancementToast.drop(toast)) ci.cancel();
    }
}
