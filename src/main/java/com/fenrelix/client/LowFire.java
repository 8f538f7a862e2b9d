package com.fenrelix.client;

/**
 * Lowers the fire-on-screen overlay while you are burning, and can make it more transparent.
 */
public final class LowFire {
    private LowFire() {
    }

    static Modules.Module M;

    static Modules.Module module() {
        M = new Modules.Module("lowfire", "Low Fire",
                "The fire on your screen sits lower so you can see while burning", false)
                .val("Height", 40, 0, 100, " %").num("Opacity", 100, 10, 100, " %").isNew();
        return M;
    }

    /** Height setting as a fraction from 0 to 1, or -1 when the module is off. */
    public static float height() {
        Modules.Module m = M;
        // -1 tells the caller the module is off.
        if (m == null || !m.active()) return -1f;
        // Clamped to 0-100 and then scaled, so 40 gives 0.4.
        return Math.max(0, Math.min(100, m.o.val)) / 100f;
    }

    /** Opacity of the fire from 0.1 to 1, or 1 when the module is off. */
    public static float opacity() {
        Modules.Module m = M;
        if (m == null || !m.active()) return 1f;
        // The 10% floor means the fire never becomes fully invisible. For example, 55 gives 0.55.
        return Math.max(10, Math.min(100, m.num("Opacity"))) / 100f;
    }
}
