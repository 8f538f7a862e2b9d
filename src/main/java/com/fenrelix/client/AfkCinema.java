package com.fenrelix.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ToggleKeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The cosmetic AFK cinematic. */
public final class AfkCinema {
    /**
     * Static holder only, never instantiated.
     */
    private AfkCinema() {
    }

    static Modules.Module module() {
        return Modules.byId("afkcinema");
    }

    // Timing: a short fade-in, then camera moves of fixed length, separated by dips to black
    /** Fade-in from black before the first shot. */
    private static final float INTRO = 0.45f;
    /** Seconds each camera move takes. */
    private static final float SHOT = 8f;
    /** Fade to black around every cut, it hides the jump. */
    private static final float DIP = 0.45f;

    // The shot types.
    private static final int WIDE = 0, ORBIT = 1, LOW = 2, GRASS = 3, SKY = 4, SHOULDER = 5;
    private static final int TYPES = 6;
    /** Preferred yaw offset from the player's body yaw, degrees, per shot type; the sign is picked at random. */
    private static final float[] PREF = {
            35f, 120f, 20f, 75f, 160f, 200f
    };

    // idle tracking and input detection
    private static long lastInput = System.nanoTime();
    private static long since;
    private static double mx = Double.NaN, my;
    private static int slot = -1;
    private static Screen lastScreen;
    private static final Map<KeyMapping, Boolean> keyWas = new HashMap<>();

    public static boolean on() {
        return on;
    }

    /** Whether no input has been seen for at least {@code ms} milliseconds. */
    static boolean idleFor(long ms) {
        // Whole milliseconds, truncated, so 59 999.9 ms of idleness still counts as 59 999.
        return (System.nanoTime() - lastInput) / 1_000_000 >= ms;
    }

    public static void tick(Minecraft mc) {
        // A worker process never idles into the cinematic, and tick() leaves all idle state
        // untouched there.
        if (AfkMode.ON) return; // never in an AFK worker process
        LocalPlayer p = mc.player;
        long now = System.nanoTime();
        Modules.Module m = module();
        // With no world, the cinematic ends and the idle timer stays reset, so joining a world
        // starts a fresh wait.
        if (p == null || mc.level == null) {
            stop(mc);
            lastInput = now;
            mx = Double.NaN;
            return;
        }
        boolean input = false;
        double x = mc.mouseHandler.xpos(), y = mc.mouseHandler.ypos();
        // NaN means no earlier sample, so the first tick after a reset counts as input. Moves of
        // half a pixel or less are ignored.
        if (Double.isNaN(mx) || Math.abs(x - mx) > 0.5 || Math.abs(y - my) > 0.5) input = true;
        mx = x;
        my = y;
        for (KeyMapping k : mc.options.keyMappings) {
            boolean d = k.isDown();
            // put() returns the previous state, null the first time a key is seen, so an unseen
            // key counts only if it is down.
            Boolean was = keyWas.put(k, d);
            // A toggle key that stays on is not input by itself; any change of a key's state is.
            if ((d && !(k instanceof ToggleKeyMapping))
                    || (was != null && was != d)) input = true;
        }
        int s = p.getInventory().getSelectedSlot();
        if (s != slot) {
            // slot starts at -1, so the first reading only seeds it.
            input |= slot >= 0;
            slot = s;
        } // real input, not reseeding at start
        // An auto-pause screen that appears by itself (the window lost focus) is
        // NOT player input, so it must not pull us out of the cinematic. A pause
        // the player opens from the keyboard keeps working, and opening the chat
        // still wakes us.
        Screen sc = mc.screen;
        boolean away = awayPause(mc, sc);
        // Any screen other than an auto-pause counts as input on every tick, so the idle timer
        // cannot run while a menu or chat is open.
        if (sc != null && !away) input = true;
        if (sc != lastScreen && sc != null && !away) input = true;
        lastScreen = sc;
        if (input) lastInput = now;

        // The cinematic may run only with the player alive, awake, being the camera entity, and no
        // screen or only an auto-pause.
        boolean can = m.active() && p.isAlive() && !p.isSleeping()
                && mc.getCameraEntity() == p && (sc == null || away);
        // Stopping returns before the start check, so the same tick cannot restart it.
        if (on && (input || !can)) {
            stop(mc);
            return;
        }
        // m.o.val is read as minutes, with a floor of 1: a value of 0 still waits 60 s.
        if (!on && can && (now - lastInput) / 1e9 >= Math.max(1, m.o.val) * 60.0) {
            start(mc, away);
        }
    }

    /** A pause screen shown while the window is unfocused on a remote server. */
    private static boolean awayPause(Minecraft mc, Screen sc) {
        // Only a remote server qualifies; in singleplayer a pause screen always counts as the
        // player's.
        return sc instanceof PauseScreen && !mc.isWindowActive() && !mc.hasSingleplayerServer();
    }

    private static boolean on;
    private static float bodyYaw;

    /** If an auto-pause screen is up, close it and take its place. A pause the
     *  player opened never reaches start(). */
    private static void start(Minecraft mc, boolean away) {
        if (away) mc.setScreen(null);
        on = true;
        since = System.nanoTime();
        bodyYaw = mc.player.yBodyRot; // shots are placed relative to this
        // Seeded from the start time, so each run gets its own shot order and mirror sides.
        rnd = new Random(since);
        // The wide reveal first, then the other shots in a shuffled order, repeating.
        int[] rest = {ORBIT, LOW, GRASS, SKY, SHOULDER};
        // Fisher-Yates shuffle of the five non-wide shots; j is in [0, i].
        for (int i = rest.length - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1), t = rest[i];
            rest[i] = rest[j];
            rest[j] = t;
        }
        order[0] = WIDE;
        System.arraycopy(rest, 0, order, 1, rest.length);
        // -1 forces pickAngle on the first shot.
        curK = -1;
        // The guard keeps prevHideGui holding the player's own setting, not our forced true.
        if (!hidGui) { // hide hand, chat and hotbar for the take
            prevHideGui = mc.options.hideGui;
            hidGui = true;
            mc.options.hideGui = true;
        }
    }

    private static void stop(Minecraft mc) {
        // Safe to call every tick: only a running cinematic is undone.
        if (!on) return;
        on = false;
        if (hidGui) {
            hidGui = false;
            mc.options.hideGui = prevHideGui;
        }
    }

    /** Dev hook: "off" stops and resets the idle timer, anything else stops and fakes an hour of idleness. */
    static void dev(String what) {
        stop(Minecraft.getInstance());
        // 3600_000_000_000 ns is one hour, far past any idle threshold, so the next tick can
        // start.
        if (what.equals("off")) lastInput = System.nanoTime();
        else lastInput = System.nanoTime() - 3600_000_000_000L;
    }

    private static boolean hidGui;
    private static boolean prevHideGui;

    // The shots: each one is a framing plus a move, around wherever the player
    // actually stands.
    private static float clock() {
        return (System.nanoTime() - since) / 1e9f;
    }

    private static Random rnd = new Random();
    private static int[] order = new int[TYPES];
    private static int curK = -1; // last shot index picked a fit angle for
    private static float curAngle, curLift; // yaw offset to shot-space, and a camera lift
    /** Dev override: hold one shot type, -1 = the normal sequence. */
    static int devShot = -1;

    /**
     * Camera for {@code [x,y,z,yaw,pitch,fov]}, or null to leave the camera alone.
     */
    public static double[] camera(Vec3 vanilla, float yaw, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (!on || p == null || mc.level == null || mc.getCameraEntity() != p) return null;
        float s = clock();
        if (s < INTRO) return null; // vanilla camera during the fade-in
        // k counts shots since the intro, and f runs 0..1 through one. Example: s = 12.45 gives k
        // = 1, f = 0.5.
        int k = (int) ((s - INTRO) / SHOT);
        float f = (s - INTRO - k * SHOT) / SHOT;
        // Every cycle of six starts again with WIDE, then the same shuffled order.
        int type = devShot >= 0 ? (devShot % TYPES) : order[k % TYPES];
        // Partial-tick position, so the camera follows smoothly between 20 Hz ticks.
        Vec3 feet = p.getPosition(mc.getDeltaTracker().getGameTimeDeltaPartialTick(true));

        // The angle is chosen once per shot, so pickAngle's raycasts run only at cuts.
        if (k != curK) {
            curK = k;
            pickAngle(mc, type, feet);
        }
        Vec3[] cl = shot(type, curAngle, f, feet);
        // Clip from torso height rather than the feet, so the ground does not
        // block the line to the camera.
        Vec3 pivot = feet.add(0, 1.2, 0);
        Vec3 cam = clip(mc, pivot, cl[0].add(0, curLift, 0));
        // A lifted camera aims lower, toward the chest: lift 1.5 pulls the aim 37.5% of the way,
        // lift 3.5 pulls it 87.5%.
        if (curLift > 0) cl[1] = cl[1].lerp(feet.add(0, 1.0, 0), Math.min(1f, curLift / 4f));
        // Still boxed in after the pick: fall back to a high shot looking down at the player.
        if (cam.distanceTo(pivot) < 1.1) {
            cam = clip(mc, pivot, around(feet, curAngle + bodyYaw, 0.8, 6.0));
            cl[1] = feet.add(0, 0.9, 0);
        }
        float[] look = lookAt(cam, cl[1], yaw, pitch);
        return new double[]{cam.x, cam.y, cam.z, look[0], Mth.clamp(look[1], -89.5f, 89.5f), 1};
    }

    /** The shot as {camera position, aim point}, around the player's feet. */
    private static Vec3[] shot(int type, float angle, float f, Vec3 feet) {
        float e = ease(f);
        float a = bodyYaw + angle;
        Vec3 cam, aim;
        switch (type) {
            case WIDE -> {
                cam = around(feet, a, Mth.lerp(e, 11.5f, 7.5f),
                        Mth.lerp(e, 5.5f, 3.0f));
                aim = feet.add(0, 1.1, 0);
            }
            case LOW -> {
                cam = around(feet, a, Mth.lerp(e, 3.0f, 2.2f), 0.22);
                aim = feet.add(0, 1.75, 0);
            }
            case GRASS -> {
                cam = around(feet, a + (f - 0.5f) * 32.0f, 5.2, 0.32);
                aim = feet.add(0, 0.95, 0);
            }
            case SKY -> {
                cam = around(feet, a, Mth.lerp(e, 2.9f, 2.4f), 0.15);
                aim = around(feet, a + 180, 1.4, Mth.lerp(e, 2.9f, 4.4f));
            }
            case ORBIT -> {
                cam = around(feet, a + f * 45.0f, 4.2, 1.9);
                aim = feet.add(0, 1.25, 0);
            }
            default -> { // SHOULDER
                cam = around(feet, a, Mth.lerp(e, 2.0f, 1.55f), 1.95);
                aim = around(feet, a + 180, 12, 1.2);
            }
        }
        return new Vec3[]{cam, aim};
    }

    /**
     * Picks the yaw offset and camera lift for a shot whose camera path stays
     * clear of blocks, sampled at the start, middle and end of the move.
     */
    private static void pickAngle(Minecraft mc, int type, Vec3 feet) {
        // The random sign mirrors the shot to the left or right of the player.
        float pref = rnd.nextBoolean() ? PREF[type] : -PREF[type];
        curAngle = pref;
        curLift = 0;
        // Scores are never negative, so the first candidate always becomes the fallback.
        double bestScore = -1;
        float[] tries = {
                0, 45, -45, 90, -90, 135, -135, 180
        };
        Vec3 pivot = feet.add(0, 1.2, 0);
        // Lower lifts and earlier tries win ties, since a later candidate must beat the best by
        // more than 0.05.
        for (float lift : new float[]{0, 1.5f, 3.5f}) {
            for (float t : tries) {
                double score = 0;
                for (float f : new float[]{0f, 0.5f, 1f}) {
                    Vec3 want = shot(type, pref + t, f, feet)[0].add(0, lift, 0);
                    double d = pivot.distanceTo(want);
                    // Each sample scores the clear fraction of the line from pivot to camera; a
                    // camera on the pivot counts as clear.
                    score += d < 1e-3 ? 1 : pivot.distanceTo(clip(mc, pivot, want)) / d;
                }
                score /= 3;
                if (score > 0.97) {
                    curAngle = pref + t;
                    curLift = lift;
                    return;
                } // a nearly clear path wins outright
                if (score > bestScore + 0.05) {
                    bestScore = score;
                    curAngle = pref + t;
                    curLift = lift;
                }
            }
        }
    }

    private static Vec3 around(Vec3 feet, float yawDeg, double dist, double height) {
        float r = yawDeg * Mth.DEG_TO_RAD;
        // Minecraft yaw: 0 places the point toward +z, 90 toward -x.
        return feet.add(-Mth.sin(r) * dist, height, Mth.cos(r) * dist);
    }

    private static Vec3 clip(Minecraft mc, Vec3 from, Vec3 to) {
        BlockHitResult hit = mc.level.clip(new ClipContext(from, to,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() == HitResult.Type.MISS) return to;
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Guards the division below for a zero-length line.
        if (len < 1e-4) return from;
        // Stops 0.3 short of the hit so the camera does not sit inside the surface; a hit nearer
        // than that gives the pivot.
        double keep = Math.max(0, from.distanceTo(hit.getLocation()) - 0.3);
        return from.add(d.scale(keep / len));
    }

    /** Yaw and pitch looking from one point to another, in Minecraft's convention;
     *  keeps the given angles when the points nearly coincide. */
    private static float[] lookAt(Vec3 from, Vec3 to, float yaw, float pitch) {
        Vec3 d = to.subtract(from);
        double flat = Math.hypot(d.x, d.z);
        if (d.length() < 0.05) return new float[]{yaw, pitch};
        return new float[]{
                (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f,
                (float) (-Mth.atan2(d.y, flat) * Mth.RAD_TO_DEG)
        };
    }

    private static float ease(float t) {
        // Cubic ease-in-out: ease(0.25) = 0.0625, ease(0.5) = 0.5, ease(1) = 1.
        return t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
    }

    private static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        // Smoothstep on a clamped input: smooth(0.5) = 0.5, out-of-range inputs give 0 or 1.
        return t * t * (3 - 2 * t);
    }

    /** Pose overrides for the player model while the cinematic runs, or null for the vanilla pose. */
    private static final float[] OUT = new float[24];
    private static float bars; // smoothed letterbox coverage, 0..1

    public static float[] pose() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (!on || p == null || !module().flag("poses")) return null;
        boolean calm = p.onGround() && !p.isPassenger() && !p.isSwimming()
                && !p.isFallFlying() && !p.isShiftKeyDown()
                && p.getDeltaMovement().horizontalDistanceSqr() < 0.0001;
        if (!calm) return null; // the vanilla pose carries the moments that need it
        float s = clock();
        // OUT is one shared array, cleared and refilled on every call.
        for (int i = 0; i < 24; i++) OUT[i] = 0;
        OUT[19] = -12f;
        OUT[21] = 1;
        OUT[22] = 1;
        // small opposite sway on a pair of values
        OUT[2] += 0.035f * Mth.sin(s * 1.7f);
        OUT[3] -= 0.035f * Mth.sin(s * 1.7f);
        // slow, irregular drift from mixed sine rates
        OUT[9] += 0.30f * Mth.sin(s * 0.23f) + 0.08f * Mth.sin(s * 0.61f);
        OUT[8] += 0.06f * Mth.sin(s * 0.37f);
        return OUT;
    }

    private static long barsT = System.nanoTime();

    /** Cinematic HUD: letterbox bars, a black curtain across every cut, and the
     *  name card. */
    public static void draw(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        Modules.Module m = module();
        // Letterbox eases in and out
        long now = System.nanoTime();
        // Capped at 0.1 s so a stalled frame does not jump the bars.
        float dt = Math.min(0.1f, (now - barsT) / 1e9f);
        barsT = now;
        // Bars grow at 1.6 per second, about 0.63 s to full, and shrink at 4 per second, 0.25 s.
        bars = Mth.clamp(bars + (on && m.flag("bars") ? dt * 1.6f : -dt * 4f), 0f, 1f);
        // After stop the bars keep drawing until they have fully retracted.
        if (!on && bars <= 0f) return;
        int w = g.guiWidth(), h = g.guiHeight();
        // Each bar covers at most 11% of the screen height.
        int bh = Math.round(h * 0.11f * smooth(bars));
        if (bh > 0) {
            g.fill(0, 0, w, bh, 0xFF000000);
            g.fill(0, h - bh, w, h, 0xFF000000);
        }
        if (!on) return;
        float s = clock();
        float black;
        // During the intro the screen darkens over the vanilla camera, hiding the switch to the
        // first shot.
        if (s < INTRO) {
            black = smooth(s / INTRO);
        } else {
            float u = (s - INTRO) % SHOT;
            // The first shot fades in over 0.63 s, later ones over 0.45 s.
            float in = s - INTRO < SHOT ? DIP + 0.18f : DIP;
            // The larger of the fade-in after a cut and the fade-out over the last DIP seconds
            // before the next.
            black = Math.max(1f - smooth(u / in), 1f - smooth((SHOT - u) / DIP));
        }
        if (black > 0.01f) g.fill(0, 0, w, h, ((int) (black * 255) << 24));
        // player name and idle time, centred in the bottom bar
        if (m.flag("name") && mc.player != null && bh > 12) {
            Font font = PlainFont.get();
            // Text fades in from 1.2 s to 2.7 s after the start.
            float a = smooth((s - 1.2f) / 1.5f);
            if (a > 0.02f) {
                String name = Modules.toSmallCaps(mc.player.getGameProfile().name());
                // Counts from the last input, so it includes the wait before the cinematic began.
                int mins = (int) ((now - lastInput) / 60_000_000_000L);
                String sub = Modules.toSmallCaps("afk " + mins + " min");
                int cy = h - bh / 2;
                int al = ((int) (a * 255) << 24);
                g.text(font, name, (w - font.width(name)) / 2, cy - 9, al | 0xD9DCE1, false);
                g.text(font, sub, (w - font.width(sub)) / 2, cy + 2,
                        (((int) (a * 150)) << 24) | 0x9A9FA6, false);
            }
        }
    }
}
