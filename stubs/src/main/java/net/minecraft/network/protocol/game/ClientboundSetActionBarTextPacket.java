// Stand-in for the game: only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** The text shown above the hotbar. */
public record ClientboundSetActionBarTextPacket(Component text) implements Packet<ClientPacketListener> {
}
