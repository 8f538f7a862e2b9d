/*
 * Hooks the return of getTotalTicks, so every caller gets the tick count after VisualPack.time has
 * had its chance to change it.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.VisualPack;

import net.minecraft.client.ClientClockManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// rewrites the visual time by passing the clock manager's total ticks through VisualPack.time
@Mixin(ClientClockManager.class)
public abstract class ClockTimeMixin {
    @Inject(method = "getTotalTicks", at = @At("RETURN"), cancellable = true)
    private void noway$time(CallbackInfoReturnable<Long> cir) {
        long v = cir.getReturnValueJ();
        long t = VisualPack.time(v);
        // The return value is replaced only when VisualPack.time changed it; otherwise the
        // original result stands.
        if (t != v) cir.setReturnValue(t);
    }
}
