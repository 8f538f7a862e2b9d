package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * New Item Glow: recently spawned items on the ground get a coloured outline so you notice
 * fresh loot (drops, broken blocks, trees). Colour, time, strength and more are tuned in its
 * own settings window.
 */
public final class ItemGlow {
    private ItemGlow() {
    }

    /** Sliding the time to the top end means "always" (no timer). */
    public static final int ALWAYS = 305;

    /** All glow tuning in one file, edited live from the settings window. */
    public static final class Cfg {
        public int rgb = 0xFFFFFF; // outline colour
        public int strength = 100; // glow power in percent
        public int seconds = 30; // how long items glow
        public int range = 32; // only items within this many blocks
        public boolean fade = true; // fade out before disappearing
        public boolean pulse = false; // gentle throb
        public boolean bright = true; // brighten the items themselves
        /**
         * When true, the line-of-sight check is skipped.
         */
        public boolean walls = false;
    }

    private static final java.nio.file.Path FILE = net.fabricmc.loader.api.FabricLoader
            .getInstance().getConfigDir().resolve("noway-itemglow.json");
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();
    public static Cfg cfg = new Cfg();
    static {
        try {
            if (java.nio.file.Files.exists(FILE)) {
                Cfg c = GSON.fromJson(java.nio.file.Files.readString(FILE), Cfg.class);
                // A missing, unreadable or empty file keeps the defaults.
                if (c != null) cfg = c;
            }
        } catch (Exception ignored) {
        }
    }
    /**
     * Write errors are swallowed; this runs on every setting change.
     */
    public static void save() {
        try { java.nio.file.Files.writeString(FILE, GSON.toJson(cfg)); } catch (Exception ignored) {}
    }

    /** Module entry: tile toggle plus a custom opener for the glow window. */
    public static Modules.Module module() {
        Modules.Module m = new Modules.Module("itemglow", "New Item Glow",
                "New items on the ground glow for a while so you see them (drops, broken blocks, trees). Gear = colour, strength, time and more", true);
        m.custom = () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(new ItemGlowScreen(mc.screen));
        };
        return m;
    }

    /** Human label for the time slider. */
    public static String timeText(int s) {
        return s >= ALWAYS ? "always" : s + " s";
    }

    // line-of-sight cache so we do not raycast every visible item every frame
    private static final java.util.Map<Integer, long[]> SEEN = new java.util.HashMap<>();

    private static boolean canSee(Minecraft mc, ItemEntity e) {
        long now = mc.level.getGameTime();
        long[] c = SEEN.get(e.getId());
        // A cached result is reused for under 5 game ticks. The now >= c[0] check drops entries
        // stamped later than the current time, for example after a switch to a world with a lower
        // game time.
        if (c != null && now - c[0] < 5 && now >= c[0]) return c[1] != 0;
        net.minecraft.world.phys.Vec3 eye = mc.player.getEyePosition();
        net.minecraft.world.phys.Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0);
        boolean see = mc.level.clip(new net.minecraft.world.level.ClipContext(eye, to,
                net.minecraft.world.level.ClipContext.Block.VISUAL,
                net.minecraft.world.level.ClipContext.Fluid.NONE, mc.player))
                .getType() == net.minecraft.world.phys.HitResult.Type.MISS;
        // Entries are keyed by entity id and never expire one by one, so the whole cache is
        // dropped once it grows past 2000.
        if (SEEN.size() > 2000) SEEN.clear();
        SEEN.put(e.getId(), new long[]{now, see ? 1L : 0L});
        return see;
    }

    /** Outline power for this item this frame, or 0 when off/out of time/range/blocked. */
    private static float power(Minecraft mc, ItemEntity e, float pt) {
        if (!Modules.byId("itemglow").active() || mc.player == null || mc.level == null) return 0;
        // Age in seconds, smoothed with the partial tick.
        float age = (e.tickCount + pt) / 20f;
        boolean always = cfg.seconds >= ALWAYS;
        if (!always && age > cfg.seconds) return 0;
        if (e.distanceToSqr(mc.player) > (double) cfg.range * cfg.range) return 0;
        if (!cfg.walls && !canSee(mc, e)) return 0; // through walls only when enabled
        float p = cfg.strength / 100f;
        // Ramps down over the last min(5, seconds/2) seconds. At 30 s and age 27.5 the factor is
        // 2.5 / 5 = 0.5; a 6 s setting fades over its last 3 s.
        if (cfg.fade && !always) p *= Math.min(1f, (cfg.seconds - age) / Math.min(5f, cfg.seconds * 0.5f));
        // The factor swings between 0.1 and 1.0, with a period of about 1.4 s.
        if (cfg.pulse) p *= 0.55f + 0.45f * (float) Math.sin(System.currentTimeMillis() / 220.0);
        return Math.max(0f, Math.min(1f, p));
    }

    /** Outline colour for this item this frame; falls back to PackNC's highlight when it should not glow. */
    public static int outline(ItemEntity e, float pt) {
        Minecraft mc = Minecraft.getInstance();
        float p = power(mc, e, pt);
        if (p <= 0.02f) return PackNC.highlight(mc, e, x -> canSee(mc, x));
        int r = (int) ((cfg.rgb >> 16 & 0xFF) * p);
        int g = (int) ((cfg.rgb >> 8 & 0xFF) * p);
        int b = (int) ((cfg.rgb & 0xFF) * p);
        // Each channel is scaled by power; 0xFFD54A at p 0.5 gives 127, 106, 37. Red is kept at
        // least 1 so the colour part is never zero.
        return 0xFF000000 | (Math.max(1, r) << 16) | (g << 8) | b;
    }

    /** Should the items themselves be drawn bright? */
    public static boolean bright() {
        return cfg.bright;
    }
}
