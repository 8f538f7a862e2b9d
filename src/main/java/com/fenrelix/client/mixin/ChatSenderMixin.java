/*
 * Wraps all handling of an incoming player chat packet. The sender's id and display name are
 * published before the game processes the packet and withdrawn after it. Features also gets the
 * plain message text. Anything that runs during handling can read who sent the line. begin must
 * stay paired with end, and senderIs with senderDone.
 */
package com.fenrelix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.fenrelix.client.ChatSender;
import com.fenrelix.client.Features;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;

import org.spongepowered.asm.mixin.Mixin;

/**
 * A player's chat packet carries its sender: it is handed to ChatSender (and to the bubbles and
 * ignore list through Features) for as long as the packet's line goes through the chat.
 */
@Mixin(ClientPacketListener.class)
public abstract class ChatSenderMixin {
    @WrapMethod(method = "handlePlayerChat(Lnet/minecraft/network/protocol/game/ClientboundPlayerChatPacket;)V")
    private void noway$sender(ClientboundPlayerChatPacket packet, Operation<Void> original) {
        // getString flattens the formatted display name to plain text, and that one string goes to
        // both consumers.
        String name = packet.senderName().getString();
        ChatSender.begin(packet.sender(), name);
        Features.senderIs(packet.sender(), name, packet.content().getString());
        // Cleared even when the line throws, so the next message is never pinned on this sender.
        try {
            original.call(packet);
        } finally {
            ChatSender.end();
            Features.senderDone();
        }
    }
}
