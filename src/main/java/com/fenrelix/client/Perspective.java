package com.fenrelix.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * Free look: hold (or toggle) the key and the camera turns around you while the player's own
 * rotation stays as it was.
 *
 * <p>{@code yaw}/{@code pitch} are the camera offset in degrees. Unless {@code firstPerson} is set,
 * the camera switches to third person while active and back afterwards. On release the offset drops
 * to zero at once, or with {@code smooth} eases back over 150ms.
 *
 * <p>Only works in a world, with the player alive and no screen open; otherwise it ends at once.
 */
public final class Perspective {
    /** True while the camera uses {@link #yaw}/{@link #pitch}. */
    public static boolean active;
    public static float yaw, pitch;   // degrees off straight-ahead

    /** The camera type to restore when we let go. */
    private static CameraType before;
    /** Did WE switch it (so release knows there is something to hand back)? */
    private static boolean switched;
    /** Toggle latch, and the key state of the last tick for edge detection. */
    private static boolean toggled, wasDown;
    /** Held open by {@link #dev}, whatever the key says. */
    private static boolean devHold;

    // With `smooth` on, the offset eases back to zero after release instead of snapping.
    /** How long the swing home takes, in nanos. */
    private static final long RETURN_NS = 150_000_000L;
    /**
     * With smooth on, the offset eases home over RETURN_NS after release instead of snapping.
     */
    private static boolean returning;
    private static long retStart;
    private static float retYaw, retPitch;

    private Perspective() {}

    public static Modules.Module module() {
        return new Modules.Module("perspective", "Perspective",
                "Hold the key: the camera turns freely around you, your view stays where it is", true)
                .flag("toggle", false, "Toggle instead of hold")
                .flag("firstPerson", false, "Stay in first person")
                .flag("smooth", true, "Turn back smoothly");
    }

    /** Per-tick key handling; ends free look when it is no longer allowed. */
    public static void tick(Minecraft mc, KeyMapping key) {
        Modules.Module m = Modules.byId("perspective");
        boolean down = key.isDown();
        boolean edge = down && !wasDown;
        // Updated on every tick, even when not allowed, so a key held while a screen closes is not
        // read as a new press.
        wasDown = down;

        boolean allowed = m.active() && mc.player != null && mc.player.isAlive() && mc.screen == null
                && (!active || mc.level == level);   // a level change ends it
        if (!allowed) {
            toggled = false;
            devHold = false;     // don't keep swinging in a menu
            // finish() also hands back the camera type we switched.
            if (active || returning) finish(mc);
            return;
        }

        boolean want;
        if (m.flag("toggle")) {
            if (edge) toggled = !toggled;
            want = toggled;
        } else {
            // Leaving toggle mode drops the latch, so switching back does not start latched.
            toggled = false;
            want = down;
        }
        want |= devHold;         // dev() holds it open regardless

        if (want && !active) start(mc, m);
        else if (!want && active) release(mc, m);
        // Ends the swing on time even if applies() is not called during it.
        if (returning && System.nanoTime() - retStart >= RETURN_NS) finish(mc);
    }

    private static void start(Minecraft mc, Modules.Module m) {
        // Re-aiming mid-swing keeps the turn we already have: the camera is HERE when we catch it.
        if (!returning) {
            yaw = 0;
            pitch = 0;
            switched = false;
            if (!m.flag("firstPerson")) {
                before = mc.options.getCameraType();
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
                switched = true;
            }
        }
        returning = false;
        level = mc.level;
        active = true;
    }

    private static void release(Minecraft mc, Modules.Module m) {
        active = false;
        // 350° becomes -10°, so the swing home is 10° rather than 350°.
        yaw = Mth.wrapDegrees(yaw);   // shortest swing home
        // Offsets within half a degree snap home at once.
        if (m.flag("smooth") && (Math.abs(yaw) > .5f || Math.abs(pitch) > .5f)) {
            returning = true;
            retStart = System.nanoTime();
            retYaw = yaw;
            retPitch = pitch;
        } else finish(mc);
    }

    private static void finish(Minecraft mc) {
        active = false;
        returning = false;
        yaw = 0;
        pitch = 0;
        if (switched && before != null) mc.options.setCameraType(before);
        switched = false;
    }

    /** The level free look started in; if it changes, free look ends. */
    private static Object level;

    /**
     * True while the camera offset applies: held, or still easing home. Updates the eased
     * offset while returning.
     */
    public static boolean applies() {
        if (active) return true;
        if (!returning) return false;
        // Fraction of RETURN_NS elapsed since release.
        float t = (System.nanoTime() - retStart) / (float) RETURN_NS;
        if (t >= 1f) {
            yaw = 0;
            pitch = 0;   // home
            return false;
        }
        // t 0.5 gives k 0.125: after 75 ms the camera is at 12.5% of its release offset.
        float k = (1f - t) * (1f - t) * (1f - t);   // cubic ease-out back to zero
        yaw = retYaw * k;
        pitch = retPitch * k;
        return true;
    }

    /** Mouse deltas turn the camera instead of the player; pitch is clamped to ±89°. */
    public static void turn(double dx, double dy) {
        // 0.15° per mouse unit; yaw is unbounded until release() wraps it.
        yaw += (float) (dx * .15);
        pitch = Math.max(-89f, Math.min(89f, pitch + (float) (dy * .15)));
    }

    // ---- dev hooks: hold the camera at a given offset ----

    /** Hold the view swung to {@code yaw}/{@code pitch}, starting (or re-aiming) the swing. */
    static void dev(Minecraft mc, float y, float p) {
        Modules.Module m = Modules.byId("perspective");
        // Starts without checking allowed; the next tick() ends it if it is not allowed.
        if (!active) start(mc, m);
        yaw = y;
        pitch = p;
        // Keeps `want` true in tick() whatever the key does.
        devHold = true;
    }

    static void devOff(Minecraft mc) {
        devHold = false;
        toggled = false;   // don't leave it latched on if the user never pressed the key
        if (active) release(mc, Modules.byId("perspective"));
    }
}
