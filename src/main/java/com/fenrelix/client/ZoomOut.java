package com.fenrelix.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

/**
 * Zoom Out: outside first person, scrolling the wheel backwards pushes the camera farther
 * out for a bird's-eye view; scrolling forward pulls it back in. The transition eases both
 * ways, and the distance is capped at the configured maximum.
 *
 * This class owns the eased offset, driven by mouse-scroll events.
 */
public final class ZoomOut {
    private ZoomOut() {}

    /** The config row for this module. */
    static Modules.Module module() {
        return new Modules.Module("zoomout", "Zoom Out", "In F5: scroll back to fly the camera far out and see the world from above", true)
                .val("Max distance", 150, 20, 300, " blocks").isNew();
    }

    /** Target and eased camera offset, in extra blocks. */
    private static float target = 0, cur = 0;
    private static long last = 0L;

    private static boolean on() {
        Minecraft mc = Minecraft.getInstance();
        Modules.Module m = Modules.byId("zoomout");
        // requires a player, not just a level
        return m != null && m.active() && mc.player != null && mc.options.getCameraType() != CameraType.FIRST_PERSON;
    }

    /** A scroll step from the mouse-scroll event. Returns true when consumed. */
    public static boolean scroll(double sy) {
        if (sy == 0 || !on()) return false;
        if (Minecraft.getInstance().screen != null) return false; // let chat / inventories scroll
        float max = Modules.byId("zoomout").o.val;
        // Backward scroll (negative sy) raises the target, and the step grows with distance: 1.5
        // blocks at 0, 19.5 at 100. Always clamped to 0..max.
        target = Math.max(0, Math.min(max, target - (float) sy * (1.5f + target * 0.18f)));
        return true;
    }

    /** Current eased offset, and advance the easing toward the target. Called each frame. */
    public static float extra() {
        long now = System.nanoTime();
        // The first frame gets dt 0; dt is capped at 0.1 s so a stall cannot jump the camera.
        float dt = last == 0 ? 0 : Math.min(0.1f, (now - last) / 1_000_000_000f);
        last = now;
        // Both reset, so turning back on starts from the player.
        if (!on()) { target = 0; cur = 0; return 0; }
        // Frame-rate independent exponential easing: in 0.1 s about 55% of the gap closes (1 -
        // e^-0.8).
        cur += (target - cur) * (1f - (float) Math.exp(-dt * 8f));
        return cur;
    }

    /** Test hook: set the target offset directly. */
    static boolean dev(String c) {
        if (!c.startsWith("zoomout ")) return false;
        // Bypasses the clamp; a non-number throws NumberFormatException.
        target = Float.parseFloat(c.substring(8).trim());
        return true;
    }
}
