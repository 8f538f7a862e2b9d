// Stand-in for the game: only what the mod calls.
package net.minecraft.network.protocol;

/** A message sent over the connection; T is the listener that handles it. */
public interface Packet<T> {
}
