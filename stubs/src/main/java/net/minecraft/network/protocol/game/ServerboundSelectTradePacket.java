// Stand-in for the game: only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Picks a trade in the open merchant screen by its index. */
public record ServerboundSelectTradePacket(int item) implements Packet<Object> {
}
