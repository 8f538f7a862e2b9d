// Stand-in for the game: only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

/** The server's game time, sent about once a second. */
public record ClientboundSetTimePacket(long gameTime) implements Packet<ClientPacketListener> {
}
