/*
 * While AfkMode.ON is set, the tracker's frame limit is replaced outright by 30, whatever the
 * user's setting; otherwise vanilla logic runs.
 */
package com.fenrelix.client.mixin;

import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.fenrelix.client.AfkMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// AFK Mode caps the frame limit reported by the tracker to 30 FPS.
@Mixin(FramerateLimitTracker.class)
public abstract class AfkFpsMixin {
    /**
     * HEAD plus cancellable lets the override skip the vanilla body.
     */
    @Inject(method = "getFramerateLimit", at = @At("HEAD"), cancellable = true)
    private void noway$afk(CallbackInfoReturnable<Integer> cir) {
        // Setting the return value cancels the call, so a 20 FPS limit also reads as 30.
        if (AfkMode.ON) cir.setReturnValue(30);
    }
}
