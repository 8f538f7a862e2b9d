package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

/** Multi-instance AFK support: an instance started with -Dnoway.afk=N runs as a
 *  cheap "worker" tiled into slot N of a screen grid, while a normal client
 *  watches the shared state file and makes room when workers are running. */
public final class AfkMode {
    private AfkMode() {}

    /** The worker slot index, from -Dnoway.afk=N. {@code -1} = this is a normal client. */
    public static final int SLOT = slot();
    /** True when this process is a worker. */
    public static final boolean ON = SLOT >= 0;

    // -- worker tunables -------------------------------------------------------
    public static final int FPS = 30;

    private static int slot() {
        try {
            // A missing, blank or unparsable value gives -1, a normal client. Any negative value
            // is one too.
            return Integer.parseInt(System.getProperty("noway.afk", "-1").trim());
        } catch (Exception e) {
            return -1;
        }
    }

    // -- worker: the cheap settings ----------------------------------------------

    /** Worker-only: make this process as cheap as practical. */
    public static void start(Minecraft mc) {
        // A normal client keeps its own settings.
        if (!ON) return;
        Options o = mc.options;
        // each setting is guarded, so one failure does not skip the rest
        try {
            o.renderDistance().set(2);
        } catch (Throwable ignored) {
        }
        try {
            o.simulationDistance().set(5);
        } catch (Throwable ignored) { // min valid
        }
        try {
            o.framerateLimit().set(FPS);
        } catch (Throwable ignored) {
        }
        try {
            o.enableVsync().set(false);
        } catch (Throwable ignored) {
        }
        try {
            o.particles().set(ParticleStatus.MINIMAL);
        } catch (Throwable ignored) {
        }
        try {
            o.cloudStatus().set(CloudStatus.OFF);
        } catch (Throwable ignored) {
        }
        try {
            o.entityShadows().set(false);
        } catch (Throwable ignored) {
        }
        try {
            o.biomeBlendRadius().set(0);
        } catch (Throwable ignored) {
        }
        // render entities at half range
        try {
            o.entityDistanceScaling().set(0.5);
        } catch (Throwable ignored) {
        }
        // mute the worker
        try {
            o.getSoundSourceOptionInstance(SoundSource.MASTER).set(0.0);
        } catch (Throwable ignored) {
        }

        // No pause screen when the window loses focus: nobody is playing these windows.
        o.pauseOnLostFocus = false;
        // The tiling needs a normal window, not fullscreen.
        try {
            if (mc.getWindow().isFullscreen()) mc.getWindow().toggleFullScreen();
            o.fullscreen().set(false);
        } catch (Throwable ignored) {
        }
        // Placed after the fullscreen exit, since a fullscreen window cannot be tiled.
        place(mc);
    }

    /** The area the tiles may claim, {@code [x, y, w, h]}: -Dnoway.afkArea=x,y,w,h,
     *  or else the primary monitor's work area. */
    static int[] area() {
        String prop = System.getProperty("noway.afkArea");
        if (prop != null) {
            try {
                // Fewer than four parts or a non-number throws, falling back to the monitor work
                // area.
                String[] parts = prop.split(",");
                return new int[]{
                        Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim())
                };
            } catch (Exception ignored) {
            }
        }
        int[] wx = new int[1], wy = new int[1], ww = new int[1], wh = new int[1];
        GLFW.glfwGetMonitorWorkarea(GLFW.glfwGetPrimaryMonitor(),
                wx, wy, ww, wh);
        return new int[]{wx[0], wy[0], ww[0], wh[0]};
    }

    /** Tile {@code [x, y, w, h]} of a slot, relative to the area: three rows per
     *  column, columns at most 16:9 wide and filled from the right edge. */
    public static int[] grid(int areaW, int areaH, int slot) {
        // Example, a 1920x1080 area: rowH 360, colW min(640, 640) = 640; slot 0 is at x 1280, slot
        // 4 at x 640, y 360.
        int rowH = areaH / 3, colW = Math.min(areaW / 3, rowH * 16 / 9);
        // A negative slot is placed like slot 0; slot 3 starts the second column.
        int col = Math.max(0, slot) / 3, row = Math.max(0, slot) % 3;
        return new int[]{areaW - (col + 1) * colW, row * rowH, colW, rowH};
    }

    /** Fits this window into the part of the area left of the first worker column. */
    static void makeRoom(Minecraft mc) {
        try {
            Window win = mc.getWindow();
            if (win.isFullscreen()) {
                win.toggleFullScreen();
                mc.options.fullscreen().set(false);
            }
            // g[0] is the left edge of the first worker column, so the window spans everything
            // left of it at full area height.
            int[] a = area(), g = grid(a[2], a[3], 0);
            // Un-maximizes first, so the size and position below take effect.
            GLFW.glfwRestoreWindow(win.handle());
            put(win.handle(), a[0], a[1], g[0], a[3]);
        } catch (Throwable t) {
            LoggerFactory.getLogger("Noway").warn("[Noway] afk make room failed: {}", t.toString());
        }
    }

    /** Moves this worker's window into its grid tile, then resizes the render
     *  targets if the framebuffer size no longer matches. */
    static void place(Minecraft mc) {
        try {
            int[] a = area(), g = grid(a[2], a[3], SLOT);
            put(mc.getWindow().handle(), a[0] + g[0], a[1] + g[1], g[2], g[3]);
            int[] fw = new int[1], fh = new int[1];
            GLFW.glfwGetFramebufferSize(mc.getWindow().handle(), fw, fh);
            // A zero framebuffer size, as when minimized, is skipped.
            if (fw[0] > 0 && fh[0] > 0
                    && (mc.getMainRenderTarget().width != fw[0]
                    || mc.getMainRenderTarget().height != fh[0])) {
                mc.getMainRenderTarget().resize(fw[0], fh[0]);
                mc.gameRenderer.resize(fw[0], fh[0]);
                mc.levelRenderer.resize(fw[0], fh[0]);
                mc.resizeGui();
            }
        } catch (Throwable t) {
            LoggerFactory.getLogger("Noway").warn("[Noway] afk window place failed: {}", t.toString());
        }
    }

    private static void put(long handle, int x, int y, int w, int h) {
        // GLFW sizes and positions the content area: subtract the window frame so
        // the whole window fits the tile.
        int[] l = new int[1], t = new int[1], r = new int[1], b = new int[1];
        GLFW.glfwGetWindowFrameSize(handle, l, t, r, b);
        GLFW.glfwSetWindowSize(handle,
                Math.max(320, w - l[0] - r[0]), Math.max(180, h - t[0] - b[0]));
        GLFW.glfwSetWindowPos(handle, x + l[0], y + t[0]);
    }

    /** Whether this process is a worker. */
    public static boolean holds() {
        return ON;
    }

    /** Registers the tick hook: a worker re-places its window shortly after start,
     *  a normal client makes room when workers start running. */
    public static void hook() {
        if (ON) {
            // The worker: re-place the window at ticks 20 and 100 and log the resulting sizes.
            ClientTickEvents.END_CLIENT_TICK
                    .register(mc -> {
                        // Ticks 20 and 100, after the window system has settled from startup.
                        if (++tick == 20 || tick == 100) {
                            place(mc);
                            int[] cw = new int[1], ch = new int[1];
                            GLFW.glfwGetWindowSize(mc.getWindow().handle(), cw, ch);
                            LoggerFactory.getLogger("Noway")
                                    .info("[Noway] afk window slot {} -> {}x{} mc {}x{} target {}x{}",
                                            SLOT, cw[0], ch[0], mc.getWindow().getWidth(), mc.getWindow().getHeight(),
                                            mc.getMainRenderTarget().width, mc.getMainRenderTarget().height);
                        }
                    });
            return;
        }
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Polls only once every 20 ticks.
            if (++tick % 20 != 0) return;
            boolean now = !running().isEmpty();
            // Only on the change from no workers to some: the window is not moved again while they
            // keep running, nor restored when they stop.
            if (now && !had) makeRoom(mc); // workers just started: make room for them
            had = now;
        });
    }

    private static final Path DIR = FabricLoader.getInstance().getConfigDir();
    private static final Gson GSON = new Gson();

    private static Set<String> running = Set.of();
    private static boolean had;
    private static int tick;
    private static long readAt;

    /** Lowercased names whose worker currently reports ready, from the shared state
     *  file, cached for a second. */
    public static Set<String> running() {
        // Cached for one second; readAt = 0 forces a re-read.
        if (System.currentTimeMillis() - readAt < 1000) return running;
        readAt = System.currentTimeMillis();
        try {
            JsonObject j = GSON.fromJson(
                    Files.readString(DIR.resolve("noway-afk-state.json")), JsonObject.class);
            Set<String> s = new HashSet<>();
            // A state file whose "t" is 15 s or more behind the clock means no worker is running.
            if (System.currentTimeMillis() - j.get("t").getAsLong() < 15000) {
                for (JsonElement e : j.getAsJsonArray("names")) s.add(e.getAsString().toLowerCase());
            }
            running = s;
        } catch (Exception e) {
            running = Set.of();
        }
        return running;
    }

    /** Writes a start or stop request for a worker to the shared request file. */
    public static void request(String name, String server, boolean stop) {
        JsonObject j = new JsonObject();
        j.addProperty("name", name);
        j.addProperty("server", server == null ? "" : server.trim());
        j.addProperty("stop", stop);
        try {
            // Overwrites the file, so only the latest request is kept.
            Files.writeString(DIR.resolve("noway-afk.json"), GSON.toJson(j));
        } catch (Exception ignored) {
        }
        // Drops the cache so the next running() reads the state file.
        readAt = 0;
    }
}
