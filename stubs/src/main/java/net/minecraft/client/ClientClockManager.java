// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

/** Counts the ticks of the client's world clock. */
public class ClientClockManager {
    private long totalTicks;

    public void tick() { totalTicks++; }

    public void setTotalTicks(long ticks) { this.totalTicks = ticks; }

    public long getTotalTicks() { return totalTicks; }
}
