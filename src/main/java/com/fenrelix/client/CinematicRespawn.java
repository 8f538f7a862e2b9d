/*
 * Drives a camera override for death and respawn from a per-frame tick plus query methods the
 * renderer calls. tick watches the dead-to-alive transition: on entering death it records the
 * death position and yaw, and on leaving it stamps flyStart and optionally hides the GUI until the
 * flight ends. camera returns a descending flight pose, an orbit pose around the death point, or
 * null to keep the vanilla camera. hideHand and drawBars reuse the same flying and deathCam tests,
 * and all state is static, so only tick advances the transitions the others read.
 */
package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Death cinematic: orbiting cam while dead, and while respawning not a 1-Person
 * cut but a flight: high above the player, arcing down and behind the player
 * by the time control returns.
 */
public final class CinematicRespawn {
    private CinematicRespawn() {}

    static Modules.Module module() {
        return Modules.find("cinerespawn");
    }

    // ---- lifecycle ----------------------------------------------------
    private static boolean wasDead;
    /**
     * hidGui records whether this class changed hideGui, and prevHideGui keeps the user's own
     * value so restoreGui puts it back rather than forcing false.
     */
    private static boolean hidGui, prevHideGui;
    private static long deadSince;
    /**
     * A negative flyStart means no flight is running, and progress then reports 1.
     */
    private static long flyStart = -1;
    private static Vec3 deathPos = Vec3.ZERO;
    private static float deathYaw;
    /**
     * bars is the letterbox fade in 0..1, and barsT is the previous drawBars time, used to derive
     * frame time.
     */
    private static float bars;
    private static long barsT = System.nanoTime();

    /**
     * Clamped to at least one second, which also keeps progress from dividing by zero or a
     * negative.
     */
    private static float seconds(Modules.Module m) {
        return Math.max(1, m.o.val);
    }

    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        Modules.Module m = module();
        // Without the module or a world, state resets so a later death starts fresh and any hidden
        // GUI comes back.
        if (m == null) {
            wasDead = false;
            flyStart = -1;
            restoreGui(mc);
            return;
        }
        if (p == null || mc.level == null) {
            wasDead = false;
            flyStart = -1;
            restoreGui(mc);
            return;
        }
        // A player still on the DeathScreen counts as dead.
        boolean dead = p.isDeadOrDying() || mc.screen instanceof DeathScreen;
        long now = System.nanoTime();

        // On the first dead tick, snapshot the death point and facing, because orbit circles this
        // fixed spot; any running flight is cancelled.
        if (dead && !wasDead) {
            deadSince = now;
            deathPos = p.position();
            deathYaw = p.getYRot();
            flyStart = -1;
        }
        if (!dead && wasDead && m.active()) {
            // fresh respawn: start the flight and hide the HUD for the shot
            flyStart = now;
            // The hidGui guard stops a second respawn mid-flight from overwriting prevHideGui with
            // the already hidden value.
            if (m.flag("hud") && !hidGui) {
                prevHideGui = mc.options.hideGui;
                hidGui = true;
                mc.options.hideGui = true;
            }
        }
        wasDead = dead;
        // Ends the flight and restores the GUI once progress reaches 1.
        if (flyStart >= 0 && progress(m) >= 1f) {
            flyStart = -1;
            restoreGui(mc);
        }
    }

    private static void restoreGui(Minecraft mc) {
        if (hidGui) {
            hidGui = false;
            mc.options.hideGui = prevHideGui;
        }
    }

    /**
     * Example: with 4 seconds configured and 2 s elapsed this gives 0.5, capped at 1.
     */
    private static float progress(Modules.Module m) {
        return flyStart < 0 ? 1f
                : Math.min(1f, (System.nanoTime() - flyStart) / 1e9f / seconds(m));
    }

    // ---- camera -------------------------------------------------------
    private static boolean deathCam(Minecraft mc, Modules.Module m) {
        // wasDead is the last tick's value, and the camera must be on the player itself, not
        // another entity.
        return wasDead
                && m.active()
                && m.flag("deathcam")
                && mc.player != null
                && mc.getCameraEntity() == mc.player;
    }

    private static boolean flying(Minecraft mc, Modules.Module m) {
        return flyStart >= 0
                && m.active()
                && mc.player != null
                && mc.getCameraEntity() == mc.player
                && progress(m) < 1f;
    }

    public static boolean hideHand() {
        Minecraft mc = Minecraft.getInstance();
        Modules.Module m = module();
        return m != null && (flying(mc, m) || deathCam(mc, m));
    }

    /** {x,y,z,yaw,pitch,detached} or null (vanilla). */
    public static double[] camera(Vec3 pos, float yaw, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        Modules.Module m = module();
        if (m == null) {
            return null;
        }
        if (flying(mc, m)) {
            return fly(mc, m, pos, yaw, pitch);
        }
        if (deathCam(mc, m)) {
            return orbit(mc, pos, yaw, pitch);
        }
        return null;
    }

    /** Descending flight path: high, wide, then settling near the body. */
    private static double[] fly(Minecraft mc, Modules.Module m, Vec3 pos, float yaw, float pitch) {
        float t = progress(m); // 0 up high → 1 back at the player
        float e = easeInOut(t);
        // trajectory around the player: height drops, orbit narrows
        float ease = 1f - e;
        // Smoothstep height over ease: at t=0 height is 28 and dist 14, at t=0.5 height 14 and
        // dist 7, and at t=1 both are 0.
        double height = 28f * ease * ease * (3f - 2f * ease);
        double dist = 14f * ease;
        // The offset below points along yaw "around", so yaw+180 is directly behind; the path
        // starts 70 degrees off and swings to behind.
        float around = yaw + 180f + 70f * ease; // starts behind, swings around
        Vec3 want = pos.add(
                -Mth.sin(around * Mth.DEG_TO_RAD) * dist,
                height,
                Mth.cos(around * Mth.DEG_TO_RAD) * dist);
        // Pulls the camera in front of any block between the player and the target point.
        Vec3 cam = clip(mc, pos, want);
        float[] look = lookAt(cam, pos.add(0, -0.2, 0), yaw, pitch);
        // settle into the live view over the last part of the flight
        float w = smooth(0.6f, 1f, t);
        // Reports not detached once dist is 0.7 or less, near the very end of the flight.
        return pose(cam, lerpYaw(look[0], yaw, w), Mth.lerp(w, look[1], pitch), dist > 0.7);
    }

    /** Dead: a slow circle at the deathpoint, looking at the corpse dead-on. */
    private static double[] orbit(Minecraft mc, Vec3 pos, float yaw, float pitch) {
        // around advances 9 degrees per second, one full circle every 40 seconds.
        float s = (System.nanoTime() - deadSince) / 1e9f;
        // k stops at 10 s, so the radius grows from 3 to 6.5 and the height from 1.2 to 5.7.
        float k = Math.min(s, 10f); // widen and raise the framing over the first seconds
        Vec3 body = deathPos.add(0, 0.4, 0);
        float around = deathYaw + 180f + s * 9f;
        double r = 3.0 + k * 0.35;
        double h = 1.2 + k * 0.45;
        Vec3 want = body.add(
                -Mth.sin(around * Mth.DEG_TO_RAD) * r,
                h,
                Mth.cos(around * Mth.DEG_TO_RAD) * r);
        // The ray starts 1.0 above the death point.
        Vec3 circle = clip(mc, body.add(0, 0.6, 0), want);
        // ease in from the vanilla camera so the death doesn't cut
        float in = easeInOut(Math.min(1f, s / 1.6f));
        Vec3 cam = pos.lerp(circle, in);
        float[] look = lookAt(cam, body, yaw, pitch);
        return pose(cam, lerpYaw(yaw, look[0], in), Mth.lerp(in, pitch, look[1]), true);
    }

    private static double[] pose(Vec3 p, float yaw, float pitch, boolean detached) {
        return new double[] {p.x, p.y, p.z, yaw, Mth.clamp(pitch, -90f, 90f), detached ? 1.0 : 0.0};
    }

    /**
     * On a hit the camera sits 0.3 blocks short of the hit along the ray, never behind from; a
     * zero-length ray returns from.
     */
    private static Vec3 clip(Minecraft mc, Vec3 from, Vec3 to) {
        BlockHitResult hit = mc.level.clip(new ClipContext(
                from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() == HitResult.Type.MISS) {
            return to;
        }
        Vec3 d = to.subtract(from);
        double len = d.length();
        if (len < 1e-4) {
            return from;
        }
        double keep = Math.max(0, from.distanceTo(hit.getLocation()) - 0.3);
        return from.add(d.scale(keep / len));
    }

    // ---- maths --------------------------------------------------------

    private static float[] lookAt(Vec3 from, Vec3 to, float yaw, float pitch) {
        Vec3 d = to.subtract(from);
        double flat = Math.hypot(d.x, d.z);
        if (d.length() < 0.05) {
            return new float[] {yaw, pitch};
        }
        return new float[] {
            (float) (Mth.atan2(d.z, d.x) * 57.295776F) - 90f,
            (float) (-Mth.atan2(d.y, flat) * 57.295776F)
        };
    }

    /**
     * Takes the short way round: a=170, b=-170 wraps to +20, so w=0.5 gives 180, not 0.
     */
    private static float lerpYaw(float a, float b, float w) {
        return a + Mth.wrapDegrees(b - a) * w;
    }

    /**
     * Cubic ease: 0.25 maps to 0.0625, 0.5 to 0.5.
     */
    private static float easeInOut(float t) {
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    /**
     * Smoothstep of t between a and b, clamped to 0..1.
     */
    private static float smooth(float a, float b, float t) {
        float x = Mth.clamp((t - a) / (b - a), 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    // ---- cinematic bars -----------------------------------------------

    public static void drawBars(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        Modules.Module m = module();
        if (m == null) {
            return;
        }
        long now = System.nanoTime();
        // dt is capped at 0.1 s so a stall doesn't jump the fade.
        float dt = Math.min(0.1f, (now - barsT) / 1e9f);
        barsT = now;
        boolean want = m.flag("bars")
                && ((flying(mc, m) && progress(m) < 0.85f) || deathCam(mc, m));
        // At 2.2 per second a full fade takes about 0.45 s.
        bars = Mth.clamp(bars + (want ? dt : -dt) * 2.2f, 0f, 1f);
        if (bars <= 0f) {
            return;
        }
        int w = g.guiWidth(), h = g.guiHeight();
        // Each bar is at most 11% of the GUI height.
        int bh = Math.round(h * 0.11f * smooth(0f, 1f, bars));
        if (bh <= 0) {
            return;
        }
        g.fill(0, 0, w, bh, 0xFF000000);
        g.fill(0, h - bh, w, h, 0xFF000000);
    }
}
