/*
 * The hook runs at the constructor's return, after the native window has been created, so handle()
 * gives the window that DevWindow.place works on. Nothing is cancelled or returned.
 */
package com.fenrelix.client.mixin;

import com.mojang.blaze3d.platform.Window;
import com.fenrelix.client.DevWindow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// hands the freshly created window to DevWindow for placement
@Mixin(Window.class)
public abstract class DevWindowMixin {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void noway$devWindow(CallbackInfo ci) {
        DevWindow.place(((Window)(Object)this).handle());
    }
}
