// Stand-in for the game: only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.progress.LevelLoadListener;

/** Keeps the done/total count of each loading stage. */
public class LevelLoadTracker implements LevelLoadListener {
    private final Map<Stage, int[]> progress = new EnumMap<>(Stage.class);

    public LevelLoadTracker() {
    }

    @Override
    public void start(Stage stage, int total) {
        progress.put(stage, new int[] {0, total});
    }

    @Override
    public void update(Stage stage, int done, int total) {
        progress.put(stage, new int[] {done, total});
    }

    /** The fraction done over all started stages, 0 when none has started. */
    public float progress() {
        if (progress.isEmpty()) return 0f;
        float sum = 0;
        for (int[] p : progress.values()) sum += p[1] <= 0 ? 1f : Math.min(1f, p[0] / (float) p[1]);
        return sum / progress.size();
    }
}
