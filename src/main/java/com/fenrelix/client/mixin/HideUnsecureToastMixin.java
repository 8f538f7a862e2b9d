package com.fenrelix.client.mixin;

import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops the insecure-server warning toast. Compares against the shared toast id so no other toast is
 * touched.
 */
@Mixin(ToastManager.class)
public class HideUnsecureToastMixin {

    @Inject(method = "addToast", at = @At("HEAD"), cancellable = true)
    private void noway$hideUnsecure(Toast toast, CallbackInfo ci) {
        // Cancelled at HEAD, so the toast is never queued; other system toasts and toast types
        // pass through.
        if (toast instanceof SystemToast st && st.getToken() == SystemToast.SystemToastId.UNSECURE_SERVER_WARNING) {
            ci.cancel();
        }
    }
}
