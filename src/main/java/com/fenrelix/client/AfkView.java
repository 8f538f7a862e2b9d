/*
 * AFK clients grab their rendered frame on every HUD pass and shrink it to about 320 px wide. The
 * pixels go into a memory-mapped file per player name, which the main client maps too, and
 * whenever a file's sequence number changes the main client copies the frame into a texture and
 * stacks it as a HUD tile. Window visibility is shared through ".show" flag files: the main
 * client's key cycles which name holds the flag, and each AFK client checks its own flag every 20
 * ticks to hide or show its window. Only init registers the tick and HUD hooks that drive all of
 * this.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Следилка: AFK-клиенты пишут уменьшенные кадры экрана в общий файл, основной клиент показывает их в HUD. */
public final class AfkView {
    private AfkView() {}

    /** папка следилки: файлы кадров и флаги показа */
    static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("noway-afkview");
    private static final Logger LOG = LoggerFactory.getLogger("Noway");

    /** png-файл кадра ника */
    static Path frame(String name) { return DIR.resolve(name.toLowerCase() + ".png"); }
    /** флаг: окно этого ника должно быть видимым */
    static Path showFlag(String name) { return DIR.resolve(name.toLowerCase() + ".show"); }
    /**
     * Only the presence of the flag file counts; the "1" written by setShown is never read.
     */
    public static boolean shown(String name) { return Files.exists(showFlag(name)); }
    /**
     * Errors are swallowed, so a failed write or delete leaves the flag as it was. Names are
     * lowercased in the path, so case variants share one flag.
     */
    public static void setShown(String name, boolean on) {
        try {
            Files.createDirectories(DIR);
            if (on) Files.writeString(showFlag(name), "1");
            else Files.deleteIfExists(showFlag(name));
        } catch (Exception ignored) {
        }
    }
    /** клавиша переключения окон следилки */
    static KeyMapping KEY;
    /**
     * Before KEY is assigned, the key counts as not pressed.
     */
    private static boolean keyDown() { return KEY != null && KEY.isDown(); }

    /**
     * Counts ticks on the AFK side; afkTick acts only when the count reaches a multiple of 20.
     */
    private static int t;
    /**
     * Last visibility applied to this window, assumed shown at start, so a change is issued only
     * when the flag differs from it.
     */
    private static boolean visible = true;
    private static boolean writing = false;
    /**
     * Previous key states, kept apart for the AFK path and the main path, so a press acts only on
     * its rising edge.
     */
    private static boolean wasDown = false;
    private static boolean wasDownMain = false;

    /** клавиша в фокусном AFK-окне снимает флаг показа; раз в 20 тиков окно следует флагу */
    static void afkTick(Minecraft mc) {
        boolean down = keyDown();
        // Acts only on the press edge, and only while this window is visible and has focus, so a
        // key held or pressed in another window does nothing.
        if (down && !wasDown && visible && GLFW.glfwGetWindowAttrib(mc.getWindow().handle(), GLFW.GLFW_FOCUSED) != 0) {
            setShown(mc.getUser().getName(), false);
            // Setting t to 19 makes the increment below reach 20, so the flag check actually runs
            // within this same call.
            t = 19; // проверить флаг уже на следующем тике
        }
        wasDown = down;
        if (++t % 20 != 0) return;
        String me = mc.getUser().getName();
        boolean want = shown(me);
        // прятать/показывать окно только в AFK-режиме
        long h = mc.getWindow().handle();
        // In the dev loop AfkMode.ON is false, so the window is never hidden there, even though
        // the flag is still polled.
        if (AfkMode.ON && want != visible) {
            visible = want;
            if (want) {
                GLFW.glfwShowWindow(h);
                GLFW.glfwFocusWindow(h);
            } else {
                GLFW.glfwHideWindow(h);
            }
        }
    }

    private static boolean warned;
    private static int inFlight;

    static void afkFrame(Minecraft mc) {
        // The screenshot callback can finish later than this call, so inFlight counts pending
        // captures and is only decremented in the callback's finally.
        if (inFlight >= 2) return; // не копить незавершённые снимки
        inFlight++;
        String me = mc.getUser().getName();
        try {
            // снимок основного буфера, уменьшенный примерно до 320 px по ширине, пишется в общий файл
            Screenshot.takeScreenshot(mc.getMainRenderTarget(), full -> {
                try {
                    // Step k is the width divided by 320, rounded up, and at least 1. Example:
                    // 1920 px gives 2239/320 = 6, so w = 320; 1000 px gives k = 4, so w = 250; 300
                    // px gives k = 1.
                    int k = Math.max(1, (full.getWidth() + 319) / 320);
                    int w = full.getWidth() / k, h = full.getHeight() / k;
                    // With write set, map stores w and h in the header before any pixel is
                    // written; a null return skips the frame.
                    MappedByteBuffer buf = map(me, true, w, h);
                    if (buf == null && !warned) { warned = true; LOG.warn("[Noway] afk frame: no map {}x{}", w, h); }
                    if (buf != null) {
                        // Nearest-neighbour sampling takes every k-th pixel and stores rows one
                        // after another as 4-byte ints after the 12-byte header.
                        for (int yy = 0; yy < h; yy++)
                            for (int xx = 0; xx < w; xx++)
                                buf.putInt(HDR + (yy * w + xx) * 4, full.getPixel(xx * k, yy * k));
                        // The reader re-uploads only when seq differs, so bumping it after the
                        // pixels are complete marks the new frame.
                        buf.putInt(0, buf.getInt(0) + 1); // seq — последним
                    }
                } catch (Throwable e) {
                    LOG.warn("[Noway] afk frame failed: {}", e.toString());
                } finally {
                    // Closing the captured image and decrementing in finally keeps a failed write
                    // from blocking later captures.
                    full.close();
                    inFlight--;
                }
            });
        } catch (Throwable e) {
            // If takeScreenshot throws before the callback runs, the counter is reset so capturing
            // can resume. The warned flag is shared, so only the first capture or mapping problem
            // is logged.
            inFlight = 0;
            if (!warned) { warned = true; LOG.warn("[Noway] afk capture failed: {}", e.toString()); }
        }
    }

    // ——— общий файл кадра ———
    private static final int HDR = 12; // seq,w,h
    /**
     * MAXPX is 204800 pixels, so each mapping is 12 + 819200 = 819212 bytes.
     */
    private static final int MAXPX = 320 * 640; // защита от мусора при гонке
    /** общий файл кадра ника: заголовок seq,w,h и пиксели */
    static Path raw(String name) { return DIR.resolve(name.toLowerCase() + ".frame"); }
    /**
     * Mappings are cached by the name exactly as passed, while the file path is lowercased.
     */
    private static final java.util.Map<String, MappedByteBuffer> MAPS = new java.util.HashMap<>();

    /** write — записать размер кадра в заголовок; без write файл не создаётся */
    private static MappedByteBuffer map(String name, boolean write, int w, int h) {
        MappedByteBuffer m = MAPS.get(name);
        if (m == null) {
            try {
                Path p = raw(name);
                // читатель файл не создаёт — пока его нет, и читать нечего
                if (!write && !Files.exists(p)) return null;
                Files.createDirectories(DIR);
                try (FileChannel ch = FileChannel.open(p, StandardOpenOption.CREATE, StandardOpenOption.READ,
                        StandardOpenOption.WRITE)) {
                    // The region is mapped at full size no matter the frame size, which extends a
                    // new file to that length. The mapping stays usable after the channel is
                    // closed.
                    m = ch.map(FileChannel.MapMode.READ_WRITE, 0, HDR + MAXPX * 4);
                }
                MAPS.put(name, m);
            } catch (Exception e) {
                // Failures are not cached, so the next call tries to map again.
                return null;
            }
        }
        if (write) {
            // The product is computed as a long so it cannot overflow. An oversized frame returns
            // null and leaves the header untouched.
            if ((long) w * h > MAXPX) return null; // защита от мусора при гонке
            m.putInt(4, w);
            m.putInt(8, h);
        }
        return m;
    }

    // ——— плитки HUD ———
    private static final class Tile {
        Identifier id;
        /**
         * Long.MIN_VALUE can never equal an int seq read from the file, so a new tile's first read
         * always uploads.
         */
        long seq = Long.MIN_VALUE;
        int w, h;
        DynamicTexture tex;
    }

    /**
     * Tiles are drawn in this HashMap's iteration order, not sorted by name.
     */
    private static final java.util.Map<String, Tile> TILES = new java.util.HashMap<>();
    private static long checkedAt;
    private static int next;

    public static void init() {
        // An AFK client, or a dev loop set with -Dnoway.afkLoop=true, registers the flag poll and
        // the per-frame capture. The dev loop then also falls through to the main-client key
        // handler.
        if (AfkMode.ON || Boolean.getBoolean("noway.afkLoop")) {
            // AFK-клиент (или dev-петля) каждый кадр HUD снимает экран в файл
            ClientTickEvents.END_CLIENT_TICK.register(AfkView::afkTick);
            HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("noway", "afk_frame"),
                    (g, dt) -> afkFrame(Minecraft.getInstance()));
            if (AfkMode.ON) return; // AFK-клиенту переключение окон не нужно
        }
        ClientTickEvents.END_CLIENT_TICK.register(AfkView::mainKeys);
    }

    /** основной клиент: клавиша по кругу выбирает, чьё AFK-окно показать */
    private static void mainKeys(Minecraft mc) {
        // With no AFK clients running or a screen open, the edge state is reset, so a key held
        // through that period doesn't count as a press afterwards.
        if (AfkMode.running().isEmpty() || mc.screen != null) {
            wasDownMain = false;
            return;
        }
        boolean down = keyDown();
        if (down && !wasDownMain) {
            // The TreeSet gives a stable sorted order for cycling. Example: names [a, b, c] with
            // next at 4 pick index 1, "b"; b's flag is then written and the others' flags are
            // deleted.
            java.util.List<String> names = new java.util.ArrayList<>(new java.util.TreeSet<>(AfkMode.running()));
            String n = names.get(next++ % names.size());
            for (String o : names) setShown(o, o.equals(n));
        }
        wasDownMain = down;
    }

    /** dev-петля: клиент следит сам за собой */
    private static final boolean LOOP = Boolean.getBoolean("noway.afkLoop");

    private static java.util.Set<String> run() {
        // In loop mode the only tile is this client's own lowercased name.
        return LOOP ? java.util.Set.of(Minecraft.getInstance().getUser().getName().toLowerCase()) : AfkMode.running();
    }

    static int devFrames;
    static long devT = System.currentTimeMillis();

    private static void refresh() {
        // список плиток чистится не чаще раза в 500 мс, кадры читаются при каждом вызове
        boolean list = System.currentTimeMillis() - checkedAt >= 500;
        if (list) checkedAt = System.currentTimeMillis();
        java.util.Set<String> run = run();
        // Tiles for names no longer running have their texture released before removal.
        if (list) TILES.keySet().removeIf(n -> {
            if (run.contains(n)) return false;
            Minecraft.getInstance().getTextureManager().release(TILES.get(n).id);
            return true;
        });
        for (String n : run) {
            try {
                MappedByteBuffer buf = map(n, false, 0, 0);
                if (buf == null) continue;
                // Fresh files are zero-filled, so w and h read as 0 and are skipped until the
                // writer fills in the header.
                int seq = buf.getInt(0), w = buf.getInt(4), h = buf.getInt(8);
                if (w <= 0 || h <= 0 || (long) w * h > MAXPX) continue;
                Tile tl = TILES.computeIfAbsent(n, k -> {
                    Tile x = new Tile();
                    // The texture id uses the name with every character outside a-z, 0-9 and _
                    // replaced by "_".
                    x.id = Identifier.fromNamespaceAndPath("noway", "afk_view_" + k.replaceAll("[^a-z0-9_]", "_"));
                    return x;
                });
                // An unchanged seq means no new frame, so the copy and upload are skipped.
                if (seq == tl.seq) continue;
                tl.seq = seq;
                // A new texture is created only on first use or when the frame size changes;
                // otherwise the existing pixels are overwritten.
                if (tl.tex == null || tl.w != w || tl.h != h) {
                    tl.w = w;
                    tl.h = h;
                    tl.tex = new DynamicTexture(() -> "noway afk view", new NativeImage(w, h, false));
                    Minecraft.getInstance().getTextureManager().register(tl.id, tl.tex);
                }
                NativeImage img = tl.tex.getPixels();
                for (int yy = 0; yy < h; yy++)
                    for (int xx = 0; xx < w; xx++)
                        img.setPixel(xx, yy, buf.getInt(HDR + (yy * w + xx) * 4));
                tl.tex.upload();
                // Counts uploads for the fps log below, which divides by the 5-second window.
                devFrames++;
            } catch (Exception ignored) {
            }
        }
        if (System.currentTimeMillis() - devT >= 5000) { // dev: раз в 5 с лог fps
            if (devFrames > 0) LOG.info("[Noway] afkview {} fps", devFrames / 5f);
            devFrames = 0;
            devT = System.currentTimeMillis();
        }
    }

    private static final int W = 112;

    /**
     * Keeps the aspect ratio at width W. Example: a 320×180 frame gives round(112·180/320) = 63.
     */
    private static int tileH(Tile tl) { return Math.round((float) (W * tl.h) / tl.w); }

    /**
     * size runs refresh, so draw only sees tiles loaded by an earlier size call.
     */
    public static int[] size(Minecraft mc) { // нет запущенных AFK-клиентов — нулевой размер
        if (AfkMode.ON || run().isEmpty()) return new int[]{0, 0};
        refresh();
        int h = 0;
        // Each tile adds its height plus a 5 px gap. The final gap is trimmed to leave 2 px, and
        // the width adds 2 for the border; one 320×180 tile gives 114×65.
        for (Tile tl : TILES.values()) if (tl.w > 0) h += tileH(tl) + 5;
        return h == 0 ? new int[]{0, 0} : new int[]{W + 2, h - 3};
    }

    public static void draw(GuiGraphicsExtractor g, Minecraft mc) {
        // Starting at 1 leaves room for the 1 px border drawn at y-1 and x-1.
        int y = 1;
        for (java.util.Map.Entry<String, Tile> e : TILES.entrySet()) {
            Tile tl = e.getValue();
            if (tl.w <= 0) continue;
            int H = tileH(tl);
            int x = 1;
            g.fill(x - 1, y - 1, x + W + 1, y + H + 1, 0x66_f5f5f7);
            // The whole tl.w×tl.h texture is scaled into the W×H tile.
            g.blit(RenderPipelines.GUI_TEXTURED, tl.id, x, y, 0, 0, W, H, tl.w, tl.h, tl.w, tl.h, 0xffffffff);
            // A dark strip in the bottom 10 px sits behind the name label.
            g.fill(x, y + H - 10, x + W, y + H, 0x99_000000);
            g.text(mc.font, e.getKey(), x + 3, y + H - 9, 0xfff5f5f7, false);
            y += H + 5;
        }
    }
}
