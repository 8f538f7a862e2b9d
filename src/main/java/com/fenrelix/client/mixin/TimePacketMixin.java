/*
 * Passes the game time from every time-update packet to TpsTracker before vanilla handles the
 * packet; the packet itself is not altered.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.TpsTracker;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Observes game-time packets to estimate server TPS. Observation only, never changed. */
@Mixin(ClientPacketListener.class)
public abstract class TimePacketMixin {
    /**
     * HEAD injection that is not cancellable, so vanilla's handling always follows.
     */
    @Inject(method = "handleSetTime", at = @At("HEAD"))
    private void noway$tps(ClientboundSetTimePacket p, CallbackInfo ci) {
        TpsTracker.onTime(p.gameTime());
    }
}
