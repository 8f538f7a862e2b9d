// Stand-in for the game: only what the mod calls.
package net.minecraft.client.multiplayer;

/** What a server transfer carries over to the next connection. */
public class TransferState {
}
