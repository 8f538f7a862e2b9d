// Stand-in for the game: only what the mod calls.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A chat message a player wrote: the sender's profile id, the name shown for them, and the text. */
public record ClientboundPlayerChatPacket(UUID sender, Component senderName, Component content)
        implements Packet<ClientPacketListener> {
}
