// Stand-in for the game: only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A message from the server itself; overlay puts it above the hotbar instead of in the chat. */
public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientPacketListener> {
}
