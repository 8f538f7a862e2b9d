// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

/** How far the current frame is between two game ticks. */
public class DeltaTracker {
    private float partialTick;

    /**
     * Always 0 here and the flag is ignored, unlike the game, which returns the frame's progress
     * between ticks.
     */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
}
