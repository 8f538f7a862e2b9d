/*
 * Forwards the text of each action-bar packet the client handles on to SellPack.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.SellPack;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands every action-bar text to SellPack. */
@Mixin(ClientPacketListener.class)
public abstract class SellActionBarMixin {
    /**
     * TAIL runs after vanilla has processed the packet. With require = 0 the mod still loads if
     * the method is missing; SellPack then receives nothing.
     */
    @Inject(method = "handleSetActionBarText", at = @At("TAIL"), require = 0)
    private void noway$sellBar(ClientboundSetActionBarTextPacket packet, CallbackInfo ci) {
        SellPack.onActionBar(packet.text());
    }
}
