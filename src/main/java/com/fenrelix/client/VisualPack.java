package com.fenrelix.client;

import net.minecraft.client.Minecraft;

/** Cosmetic world effects: FOV override, a visual-only time of day, and visual-only weather. */
public final class VisualPack {

    private VisualPack() {}

    static Modules.Module FOV, TIME, WEATHER;

    static void register() {
        add(FOV = new Modules.Module("fov", "FOV Changer",
                        "A fixed field of view of your own, optionally without the zoom-in/out from "
                                + "sprinting, flying or speed", false)
                .val("FOV", 90, 30, 120, "")
                .flag("nospeed", true, "No sprint/speed FOV effect").isNew(), "Visuals");
        add(TIME = new Modules.Module("timechanger", "Time Changer",
                        "Pick your own time of day; only you see it, the server time stays", false)
                .val("Time", 6000, 0, 23999, " ticks").isNew(), "World");
        add(WEATHER = new Modules.Module("weatherchanger", "Weather Changer",
                        "Pick your own weather: clear, rain or thunder; only you see it", false)
                .choice("Weather", 0, "CLEAR", "RAIN", "THUNDER").isNew(), "World");
    }

    /** Adds the module to ALL and files it under its category. */
    private static void add(Modules.Module m, String category) {
        Modules.ALL.add(m);
        Modules.cat(m.id, category);
    }

    /** With "nospeed" the chosen fov is returned as is; otherwise the current fov is scaled by
     *  chosen / vanilla so speed effects still apply on top of it. */
    public static float fov(float v, float vanilla) {
        Modules.Module m = FOV;
        if (m == null || !m.active()) return v;
        // The dev hook can store any int, so the value is clamped to the slider's 30..120 range
        // here.
        float want = Math.max(30, Math.min(120, m.o.val));
        if (m.flag("nospeed")) return want;
        // Scales by chosen/vanilla so sprint and speed changes still apply, e.g. want 90, vanilla
        // 70, sprinting v 77 gives 99. A vanilla of 0 would divide by zero, so the current fov
        // passes through.
        return vanilla > 0.0F ? v * want / vanilla : v;
    }

    /** The day phase of the real timeline snapped to the chosen time; the real day number is preserved. */
    public static long time(long ticks) {
        Modules.Module m = TIME;
        if (m == null || !m.active()) return ticks;
        // floorMod keeps the phase in 0..23999 even for a negative stored value.
        long t = Math.floorMod(m.o.val, 24000L);
        // Example: ticks 50000 and phase 6000 give 48000 + 6000 = 54000. floorDiv rounds down, so
        // negative ticks stay on their own day.
        return Math.floorDiv(ticks, 24000L) * 24000L + t;
    }

    /** Target rain strength 0/1 while on, or -1 to leave the real weather alone. */
    public static float rain() {
        Modules.Module m = WEATHER;
        if (m == null || !m.active()) return -1.0F;
        // Every choice other than CLEAR (0) rains, so THUNDER rains as well.
        return m.choice("Weather") == 0 ? 0.0F : 1.0F;
    }

    /** Target thunder strength 0/1 while on, or -1 to leave the real weather alone. */
    public static float thunder() {
        Modules.Module m = WEATHER;
        if (m == null || !m.active()) return -1.0F;
        return m.choice("Weather") == 2 ? 1.0F : 0.0F;
    }

    /** Dev hook: {@code vis <id> on|off|val <n>|flag <k> on|off|choice <k> <i>}.
     *  Returns true if the input was consumed. */
    static boolean dev(Minecraft mc, String c) {
        if (!c.startsWith("vis ")) return false;
        String[] p = c.trim().split("\\s+");
        Modules.Module m = p.length > 2 ? Modules.byId(p[1]) : null;
        // An unknown or missing id still counts as consumed, so the input is not passed on.
        if (m == null) return true;
        switch (p[2]) {
            case "on" -> m.enabled = true;
            case "off" -> m.enabled = false;
            case "val" -> m.o.val = Integer.parseInt(p[3]);
            case "flag" -> m.o.flags.put(p[3], p[4].equals("on") || p[4].equals("true"));
            case "choice" -> m.o.choices.put(p[3], Integer.parseInt(p[4]));
            default -> {}
        }
        return true;
    }
}
