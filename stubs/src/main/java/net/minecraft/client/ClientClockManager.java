// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

/** Counts the ticks of the client's world clock. */
public class ClientClockManager {
    private long totalTicks;

    public long getTotalTicks() { return totalTicks; }
}
