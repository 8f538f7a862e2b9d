// Stand-in for the game: only what the mod calls.
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
