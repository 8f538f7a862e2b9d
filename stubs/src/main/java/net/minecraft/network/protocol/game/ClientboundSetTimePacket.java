// Stand-in for the game: only what the mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTimePacket {
}
