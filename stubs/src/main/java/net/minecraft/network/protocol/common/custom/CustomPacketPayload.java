// Stand-in for the game: only what the mod calls.
package net.minecraft.network.protocol.common.custom;

public interface CustomPacketPayload {
    public static class Type {
    }
}
