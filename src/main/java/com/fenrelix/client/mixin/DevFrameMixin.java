/*
 * Calls DevFootage.frame with the client instance at the start of every client tick, before the
 * tick's own work.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.DevFootage;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class DevFrameMixin {
    /**
     * Runs whether or not this tick advances game time.
     */
    @Inject(method = "runTick(Z)V", at = @At("HEAD"))
    private void noway$devFrame(boolean advanceGameTime, CallbackInfo ci) {
        DevFootage.frame((Minecraft)(Object)this);
    }
}
