/*
 * While AfkMode.ON is set, Options.save returns at once, so that call writes nothing to disk.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.AfkMode;

import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Skips saving the options file while AFK mode is on.
@Mixin(Options.class)
public abstract class AfkOptionsSaveMixin {
    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void noway$afk(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole body; after ON clears, the next save runs normally.
        if (AfkMode.ON) ci.cancel();
    }
}
