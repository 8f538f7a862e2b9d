/*
 * Provides dev tools that frame(mc) advances once per rendered frame: recording numbered PNG clips
 * or single stills from the main render target, tweening the player's rotation and position, and
 * steering a fake mouse cursor. rec, still, turnTo, move, fly and mouse only set static state;
 * frame does the capture, the tween step and the cursor write. PNG writing runs on a lazily
 * created daemon pool, and the atomic pending counter links the render thread to the writer
 * threads so busy() can report writes still queued.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Dev-only footage tooling. Frames are grabbed off the main render target. */
public final class DevFootage {
    private DevFootage() {}

    private static final Logger LOG = LoggerFactory.getLogger("Noway");

    public static volatile boolean blockInput;

    /**
     * Clips land in root/<clip>/NNNN.png and stills in root/stills/<name>.png, under the Fabric
     * config directory.
     */
    static Path root = FabricLoader.getInstance().getConfigDir()
            .resolve("noway-dev").resolve("footage");
    private static ExecutorService io;
    private static final AtomicInteger pending = new AtomicInteger();
    private static String clip;
    /**
     * A non-null clip means recording is on; frame counts rendered frames since rec, saved counts
     * files queued, and total is the target for saved.
     */
    private static int total, every = 1, frame, saved;

    // --- clip: grab N frames of the live game, one every `every` frames ---

    static void rec(String name, int count, int everyN) {
        // Keeps only letters, digits, underscore and dash so the name stays a single path segment;
        // "my clip!" becomes "myclip".
        clip = name.replaceAll("[^A-Za-z0-9_-]", "");
        total = Math.max(1, count);
        every = Math.max(1, everyN);
        // With both counters at zero, the next frame() call captures immediately.
        frame = saved = 0;
        try {
            Path dir = root.resolve(clip);
            Files.createDirectories(dir);
            // Removes old PNGs so a shorter retake leaves no frames from an earlier take; a file
            // that can't be deleted is skipped, and any other I/O error is only logged while
            // recording still starts.
            try (Stream<Path> s = Files.list(dir)) {
                s.filter(p -> p.toString().endsWith(".png"))
                        .forEach(p -> {
                            try {
                                Files.delete(p);
                            } catch (Exception ignored) {
                            }
                        });
            }
        } catch (Exception e) {
            LOG.warn("[Noway] dev rec dir", e);
        }
        LOG.info("[Noway] dev rec {} : {} frames, every {} frame(s)",
                clip, total, every);
    }

    /** rec, after setting the framerate cap through recFps. */
    static void rec(Minecraft mc, String name, int count, int everyN, int fps) {
        recFps(mc, fps);
        rec(name, count, everyN);
    }

    /** Sets the framerate cap (fps <= 0 restores the configured limit) and
     * resizes the PNG writer pool. */
    static void recFps(Minecraft mc, int fps) {
        // Clamps to [10, 260]: 5 becomes 10 and 1000 becomes 260; zero or less restores the limit
        // from the options.
        int n = fps > 0 ? Math.max(10, Math.min(260, fps)) : mc.options.framerateLimit().get();
        mc.getFramerateLimitTracker().setFramerateLimit(n);
        // The core size may never exceed the maximum, so the order depends on the direction.
        int threads = fps > 30 ? 6 : 4;
        if (io instanceof ThreadPoolExecutor t && t.getCorePoolSize() != threads) {
            if (threads > t.getMaximumPoolSize()) {
                t.setMaximumPoolSize(threads);
                t.setCorePoolSize(threads);
            } else {
                t.setCorePoolSize(threads);
                t.setMaximumPoolSize(threads);
            }
        }
        // If the pool doesn't exist yet, only this value changes, and write() reads it when it
        // creates the pool.
        poolSize = threads;
        // Lets the backlog warning fire again after each call.
        warned = false;
        LOG.info("[Noway] dev recfps {} (cap {})", fps > 0 ? fps : "off", n);
    }

    private static int poolSize = 4;

    static boolean busy() {
        // Stays true until the clip has queued all its frames and every queued PNG has been
        // written.
        return clip != null || pending.get() > 0;
    }

    static boolean camBusy() {
        return tween >= 0 || PackE.busy();
    }

    // --- scripted camera tweens ---

    private static float y0, y1, p0, p1;
    private static double mx0, my0, mz0, mx1, my1, mz1;
    private static boolean moving;
    /**
     * tween of -1 means no camera tween is running; len is the step count of the current one.
     */
    private static int tween = -1, len;
    private static boolean fake;

    private static void write(Minecraft mc, Path out) {
        // The pool is created on the first frame written; its threads are daemons, so they don't
        // keep the JVM alive at exit.
        if (io == null)
            io = Executors.newFixedThreadPool(poolSize, r -> {
                Thread t = new Thread(r, "noway-dev-footage");
                t.setDaemon(true);
                return t;
            });
        // Counts frames taken but not yet written: it goes up here before capture and down in the
        // writer's finally; a warning goes out once, when it passes 240.
        if (pending.incrementAndGet() > 240 && !warned) {
            warned = true;
            LOG.warn("[Noway] dev rec backlog {} frames: PNG writing is slower than the frame rate", pending.get());
        }
        // The capture callback only queues the work; encoding and writing run on the pool, and the
        // image is closed whether or not the write succeeds.
        Screenshot.takeScreenshot(mc.getMainRenderTarget(), img -> io.submit(() -> {
            try {
                Files.createDirectories(out.getParent());
                img.writeToFile(out);
            } catch (Exception e) {
                LOG.warn("[Noway] dev frame failed {}", out, e);
            } finally {
                img.close();
                pending.decrementAndGet();
            }
        }));
    }

    // --- stills ---

    private static boolean warned;

    /** Saves a single frame under stills/. */
    static void still(Minecraft mc, String name) {
        write(mc, root.resolve("stills").resolve(name.replaceAll("[^A-Za-z0-9_-]", "") + ".png"));
        LOG.info("[Noway] dev still {} ({}x{})", name,
                mc.getWindow().getWidth(), mc.getWindow().getHeight());
    }

    // --- easing ---

    private static float ease(float t) {
        // Cosine in-out: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return (float) (0.5 - 0.5 * Math.cos(Math.PI * t));
    }

    /**
     * Turns to `yaw`/`pitch` (degrees), or by them when `relative`, over
     * `frames`; pitch is clamped to [-90, 90].
     */
    static void turnTo(Minecraft mc, float yaw, float pitch, int frames, boolean ease, boolean relative) {
        if (mc.player == null)
            return;
        y0 = mc.player.getYRot();
        p0 = mc.player.getXRot();
        if (relative) {
            y1 = y0 + yaw;
            p1 = p0 + pitch;
        } else {
            // From y0 = 350 toward yaw 10, d = wrapDegrees(-340) = 20, so y1 = 370 and the turn is
            // 20 degrees rather than -340.
            float d = Mth.wrapDegrees(yaw - y0);// shortest arc
            y1 = y0 + d;
            p1 = pitch;
        }
        p1 = Math.max(-90f, Math.min(90f, p1));
        // Rotation only; frame() leaves the position untouched.
        moving = false;
        easeMode = ease ? 1 : 0;
        len = Math.max(1, frames);
        tween = 0;
    }

    /**
     * Moves the player by an offset over `frames`, linearly; the position
     * is set directly, without collision.
     */
    static void move(Minecraft mc, double dx, double dy, double dz, int frames) {
        if (mc.player == null)
            return;
        var p = mc.player;
        mx0 = p.getX();
        my0 = p.getY();
        mz0 = p.getZ();
        mx1 = mx0 + dx;
        my1 = my0 + dy;
        mz1 = mz0 + dz;
        // Start and end rotations are equal, so frame() keeps the current view while only the
        // position moves.
        y0 = y1 = p.getYRot();
        p0 = p1 = p.getXRot();
        moving = true;
        easeMode = 0; // linear motion
        len = Math.max(1, frames);
        tween = 0;
    }

    /** Ease shape: 0 linear, 1 in-out, 2 in, 3 out. */
    private static int easeMode;

    /** Move + simultaneous turn (the ease curve shapes both). Mode: "lin"
     * (constant speed), "in" (accelerate), "out" (decelerate); otherwise in-out. */
    static void fly(Minecraft mc, double dx, double dy, double dz, float dyaw, float dpitch, int frames, String mode) {
        if (mc.player == null)
            return;
        var p = mc.player;
        mx0 = p.getX();
        my0 = p.getY();
        mz0 = p.getZ();
        mx1 = mx0 + dx;
        my1 = my0 + dy;
        mz1 = mz0 + dz;
        y0 = p.getYRot();
        p0 = p.getXRot();
        y1 = y0 + dyaw;
        p1 = Math.max(-90f, Math.min(90f, p0 + dpitch));
        // A null mode falls through to in-out.
        easeMode = switch (mode == null ? "inout" : mode) {
            case "lin" -> 0;
            case "in" -> 2;
            case "out" -> 3;
            default -> 1;
        };
        moving = true;
        len = Math.max(1, frames);
        tween = 0;
    }

    /** Yaw/pitch that point the player's eye at `at`. */
    static float[] aim(Minecraft mc, Vec3 at) {
        // Unlike the other entry points, this assumes a player exists.
        Vec3 eye = mc.player.getEyePosition();
        double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
        // Yaw 0 faces +z, so a target straight along +x gives atan2(-1, 0) = -90; a target above
        // the eye gives a negative pitch.
        return new float[]{(float) Math.toDegrees(Math.atan2(-dx, dz)),
                (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)))};
    }

    /** Sets current and previous rotations alike so nothing interpolates across the turn. */
    private static void setRot(LocalPlayer p, float yaw, float pitch) {
        p.setYRot(yaw);
        p.yRotO = yaw;
        p.setYHeadRot(yaw);
        p.yHeadRotO = yaw;
        p.yBodyRot = yaw;
        p.yBodyRotO = yaw;
        p.setXRot(pitch);
        p.xRotO = pitch;
    }

    /**
     * The cursor is kept as fractions of the window size, starting at the center, and scaled to
     * pixels in frame().
     */
    private static double fx = .5, fy = .5, fx0, fy0, fx1, fy1;
    private static int mTween = -1, mLen;
    private static Field fxpos, fypos;

    static void mouse(double x, double y, int frames) {
        fake = true;
        // Zero or fewer frames jumps straight to the point and cancels any cursor tween.
        if (frames <= 0) {
            fx = x;
            fy = y;
            mTween = -1;
            return;
        }
        fx0 = fx;
        fy0 = fy;
        fx1 = x;
        fy1 = y;
        mLen = frames;
        mTween = 0;
    }

    static void mouseOff() {
        fake = false;
        mTween = -1;
    }

    private static float ease(float t, int mode) {
        return switch (mode) {
            case 1 -> ease(t);
            // Mode 2 starts slowly and mode 3 ends slowly: at t = 0.5 they give about 0.29 and
            // 0.71.
            case 2 -> (float) (1 - Math.cos(Math.PI / 2 * t));
            case 3 -> (float) Math.sin(Math.PI / 2 * t);
            default -> t;
        };
    }

    public static void frame(Minecraft mc) {
        PackE.frame(mc);
        if (clip != null) {
            // Captures on frames 0, every, 2·every and so on; with every = 3 and total = 4 that is
            // frames 0, 3, 6 and 9, written as 0001 to 0004, and the clip ends right after the
            // fourth.
            if (frame % every == 0)
                write(mc, root.resolve(clip).resolve(String.format("%04d.png", ++saved)));
            frame++;
            if (saved >= total) {
                LOG.info("[Noway] dev rec {} done: {} frames at {}x{}", clip, saved,
                        mc.getWindow().getWidth(), mc.getWindow().getHeight());
                clip = null;
            }
        }
        if (tween >= 0 && mc.player != null) {
            // Uses tween + 1, so the first step already moves: len 4 gives t = .25, .5, .75 and 1,
            // ending exactly on the target before tween resets to -1.
            float t = Math.min(1, (tween + 1f) / len);
            t = ease(t, easeMode);
            var p = mc.player;
            setRot(p, y0 + (y1 - y0) * t, p0 + (p1 - p0) * t);
            if (moving) {
                double x = mx0 + (mx1 - mx0) * t, y = my0 + (my1 - my0) * t, z = mz0 + (mz1 - mz0) * t;
                // Previous and old positions are set to the same point, and velocity is zeroed, so
                // the renderer doesn't blend from the last spot and no momentum carries over.
                p.setPos(x, y, z);
                p.xo = x;
                p.yo = y;
                p.zo = z;// no travel delta read back as movement
                p.xOld = x;
                p.yOld = y;
                p.zOld = z;
                p.setDeltaMovement(0, 0, 0);
            }
            if (++tween >= len)
                tween = -1;
        }
        if (fake) {
            if (mTween >= 0) {
                // The cursor always uses the cosine in-out curve, whatever easeMode is.
                float t = ease(Math.min(1, (mTween + 1f) / mLen));
                fx = fx0 + (fx1 - fx0) * t;
                fy = fy0 + (fy1 - fy0) * t;
                if (++mTween >= mLen)
                    mTween = -1;
            }
            // Write the fake cursor into MouseHandler's private position fields.
            try {
                // The field lookups are done once and reused.
                if (fxpos == null) {
                    fxpos = MouseHandler.class.getDeclaredField("xpos");
                    fxpos.setAccessible(true);
                    fypos = MouseHandler.class.getDeclaredField("ypos");
                    fypos.setAccessible(true);
                }
                Window w = mc.getWindow();
                // A fraction of 0.5 on a screen 1920 wide gives 960.
                fxpos.setDouble(mc.mouseHandler, fx * w.getScreenWidth());
                fypos.setDouble(mc.mouseHandler, fy * w.getScreenHeight());
            } catch (Exception e) {
                // Turns the fake cursor off on any failure so the lookup isn't retried every
                // frame.
                fake = false;
                LOG.warn("[Noway] dev fake mouse", e);
            }
        }
    }

    // --- skin ---

    public static volatile UUID skinAs;
}
