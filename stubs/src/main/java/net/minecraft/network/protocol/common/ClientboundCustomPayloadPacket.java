// Stand-in for the game: only what the mod calls.
package net.minecraft.network.protocol.common;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A payload on a mod's own channel, as the server sent it. */
public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ClientPacketListener> {
}
