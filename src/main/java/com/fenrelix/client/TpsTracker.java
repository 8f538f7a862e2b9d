package com.fenrelix.client;

/**
 * Estimates the server TPS from the level's game-time updates, comparing
 * the game-time delta against the client's own clock. The estimate is
 * smoothed and capped at 20.
 */
public final class TpsTracker {
    /**
     * -1 means no anchor, so the next update only records a starting point.
     */
    private static long lastGt = -1;
    private static long lastNs;
    private static float tps = 20f;

    /** Called with the level's game time; deltas against the client
     *  clock give the estimate. Non-increasing times only re-anchor. */
    public static void onTime(long gt) {
        long t = System.nanoTime();
        if (lastGt >= 0 && gt > lastGt && t > lastNs) {
            // Ticks per second of client time, e.g. 10 ticks over 0.5 s gives 20.
            float est = (gt - lastGt) / ((t - lastNs) / 1_000_000_000f);
            // Each sample counts 40%. From 20, an estimate of 10 gives 20*0.6 + 10*0.4 = 16.
            tps = Math.min(20f, tps * 0.6f + Math.min(20f, est) * 0.4f);
        }
        lastGt = gt;
        lastNs = t;
    }

    /** Drops the anchor and resets the estimate to 20. */
    public static void reset() {
        // lastNs is not cleared. lastGt = -1 alone prevents the next delta.
        lastGt = -1;
        tps = 20f;
    }

    public static float tps() {
        return tps;
    }
}
