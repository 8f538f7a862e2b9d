package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clipboard / screenshot to chat image.
 *
 * <ul>
 *   <li>Everything heavy (process spawn, PNG read, scale+encode) runs on one daemon worker
 *       thread, never on the client thread.</li>
 *   <li>The callback always comes back on the client thread with either an image or an
 *       error message.</li>
 * </ul>
 *
 * <p>Encoding prefers the longest edge up to 960 px, then lowers quality and resolution in
 * steps until the payload fits under MAX_BYTES. Alpha is flattened onto white before JPEG.</p>
 */
public final class ClipImage {

    private ClipImage() {}

    private static final Logger LOG = LoggerFactory.getLogger("noway");

    /** Longest edge cap for chat images. */
    private static final int MAX_SIDE   = 960;
    /** Size ceiling for the encoded JPEG. */
    private static final int MAX_BYTES  = 280_000;
    /** Timeout, in seconds, for every spawned clipboard tool. */
    private static final long TIMEOUT_S = 5;

    /** Encoded JPEG plus its pixel size. */
    public record Pic(byte[] jpeg, int w, int h) {}

    /** Registered GPU texture handle for one chat image. */
    public record Tex(Identifier id, int w, int h) {}

    /** Single reusable daemon worker thread. */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "noway-clipimage");
        t.setDaemon(true);
        return t;
    });

    // =====================================================================================
    //  Acquire
    // =====================================================================================

    /**
     * Grab the clipboard image and hand it to {@code cb} on the client thread, exactly
     * one of: (img, null) = ready. (null, msg) = reported failure.
     *
     * <p>On Linux wl-paste / xclip write the raw PNG selection to stdout, which is
     * redirected into our temp file.</p>
     */
    public static void fromClipboard(BiConsumer<Pic, String> cb) {
        EXEC.execute(() -> {
            Pic pic = null;
            String err = null;
            File tmp = null;
            try {
                tmp = File.createTempFile("noway-clip", ".png");
                // createTempFile leaves an empty file behind. Deleting it means isFile() below is
                // true only if a tool actually wrote the file.
                tmp.delete(); // only the path is wanted; the tool writes the file
                // Any of the three failing counts as "no image": the tool reported none, no file
                // was written, or the file is empty. Only a non-empty file is handed to ImageIO.
                if (!grabClipboard(tmp) || !tmp.isFile() || tmp.length() == 0) {
                    err = "no image in clipboard";
                } else {
                    BufferedImage img = ImageIO.read(tmp);
                    if (img == null) err = "could not read image";
                    else pic = encode(img);
                }
            } catch (Throwable e) {
                LOG.warn("[Noway] clipboard image failed: {}", e.toString());
                // The exception goes only to the log. The callback gets a fixed short message.
                err = "could not read image"; // never leak a raw exception to the chat
            } finally {
                if (tmp != null) tmp.delete();
            }
            // Every path must end with either a picture or a message, so the callback always
            // receives one of the two.
            if (pic == null && err == null) err = "could not read image"; // defence: never silent
            deliver(cb, pic, err);
        });
    }

    /**
     * Newest *.png in the game directory's screenshots folder.
     * Same report guarantee as {@link #fromClipboard}.
     */
    public static void latestScreenshot(BiConsumer<Pic, String> cb) {
        // The folder path is resolved on the calling thread. The worker only touches the file
        // system.
        java.nio.file.Path dir =
            Minecraft.getInstance().gameDirectory.toPath().resolve("screenshots");
        EXEC.execute(() -> {
            Pic pic = null;
            String err;
            // Files.list throws NoSuchFileException when the screenshots folder does not exist
            // yet. That is reported as "no screenshot yet", not as a read failure.
            try (Stream<java.nio.file.Path> s = Files.list(dir)) {
                java.nio.file.Path newest = s
                    .filter(p -> java.nio.file.Files.isRegularFile(p)
                        && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                    .max((a, b) -> Long.compare(a.toFile().lastModified(), b.toFile().lastModified()))
                    .orElse(null);
                if (newest == null) {
                    err = "no screenshot yet";
                } else {
                    BufferedImage img = ImageIO.read(newest.toFile());
                    // err has no initial value, so every branch must assign it, including the
                    // success branch.
                    if (img == null) err = "could not read image"; else { pic = encode(img); err = null; }
                }
            } catch (NoSuchFileException e) {
                err = "no screenshot yet";
            } catch (Throwable e) {
                LOG.warn("[Noway] screenshot image failed: {}", e.toString());
                err = "could not read image";
            }
            deliver(cb, pic, err);
        });
    }

    /** Hop to the client thread for the callback. */
    private static void deliver(BiConsumer<Pic, String> cb, Pic pic, String err) {
        // A non-null picture wins, so the callback never receives both a picture and a message.
        Minecraft.getInstance().execute(() -> cb.accept(pic, pic == null ? err : null));
    }

    // =====================================================================================
    //  Worker side: worker thread only.
    // =====================================================================================

    /**
     * Java has no portable way to read a PNG from the clipboard, so each OS goes through an
     * external tool (PowerShell, osascript, wl-paste / xclip). Returns true when a non-empty
     * image file was written to {@code out}.
     */
    private static boolean grabClipboard(File out) throws Exception {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String p = out.getAbsolutePath();
        if (os.contains("win")) {
            // PowerShell single-quoted literals escape a quote by doubling it. The path is
            // embedded inside '...'.
            String q = p.replace("'", "''");
            String ps =
                "$ErrorActionPreference='Stop';"
              + "Add-Type -AssemblyName System.Windows.Forms;"
              + "Add-Type -AssemblyName System.Drawing;"
              + "$p='" + q + "';"
              + "$C=[System.Windows.Forms.Clipboard];"
              // Prefer the raw PNG format, then fall back to a bitmap
              + "$d=$C::GetData('PNG');"
              + "if($d -is [System.IO.MemoryStream]){[System.IO.File]::WriteAllBytes($p,$d.ToArray());'ok';exit}"
              + "if($C::ContainsImage()){$i=$C::GetImage();$i.Save($p,[System.Drawing.Imaging.ImageFormat]::Png);'ok';exit}"
              // Copied a *file* (Explorer): take the file instead of a bitmap
              + "if($C::ContainsFileDropList()){foreach($f in $C::GetFileDropList()){"
              + "if($f -match '\\.(png|jpe?g|bmp|gif|webp)$'){Copy-Item -LiteralPath $f -Destination $p;'ok';exit}}}"
              + "'none'";
            // Windows Forms clipboard calls need a single-threaded apartment, hence -STA. stderr
            // is merged into the text, and only a printed "ok" counts as success ("none" does not
            // contain it).
            return run(new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-STA", "-Command", ps), null)
                .contains("ok");
        }
        if (os.contains("mac")) {
            // osascript writes the clipboard's PNGf data straight into the file
            String q = p.replace("\\", "\\\\").replace("\"", "\\\"");
            run(new ProcessBuilder("osascript",
                "-e", "set f to open for access (POSIX file \"" + q + "\") with write permission",
                "-e", "try",
                "-e", "write (the clipboard as «class PNGf») to f",
                "-e", "end try",
                "-e", "close access f"), null);
            // The AppleScript try block swallows a clipboard without PNG data. The file length is
            // the only success signal.
            return out.length() > 0;
        }
        // Linux: try the tool matching the session first, then the other one
        boolean wayland = System.getenv("WAYLAND_DISPLAY") != null;
        String[][] tools = wayland
            ? new String[][] {
                {"wl-paste", "--no-newline", "-t", "image/png"},
                {"xclip", "-selection", "clipboard", "-t", "image/png", "-o"}}
            : new String[][] {
                {"xclip", "-selection", "clipboard", "-t", "image/png", "-o"},
                {"wl-paste", "--no-newline", "-t", "image/png"}};
        for (String[] t : tools) {
            try {
                // Redirecting to a File truncates it, so a second tool overwrites whatever the
                // first one left. A missing tool surfaces as IOException from start(). A timeout
                // is not caught here and ends the whole grab.
                run(new ProcessBuilder(t), out); // raw stdout -> our temp file
                if (out.length() > 0) return true;
            } catch (IOException ignored) {
                // tool not installed; next
            }
        }
        return false;
    }

    /**
     * Run with a hard timeout; optional stdout redirect. Output must be drained (a full pipe
     * blocks the child), which is why it is either redirected to a file with stderr discarded,
     * or merged and read on a drainer thread when text is captured.
     */
    private static String run(ProcessBuilder pb, File stdout) throws Exception {
        // stderr is merged only when text is captured. With a file redirect it is discarded
        // instead, so no pipe is left unread.
        pb.redirectErrorStream(stdout == null); // only used (and read) for text capture
        if (stdout != null) {
            pb.redirectOutput(stdout);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        Process pr = pb.start();
        // Closing stdin gives a tool that reads input an immediate EOF instead of a wait until the
        // timeout.
        pr.getOutputStream().close();
        final byte[][] text = { null };
        Thread reader = null;
        if (stdout == null) {
            reader = new Thread(() -> {
                try { text[0] = pr.getInputStream().readAllBytes(); } catch (Exception ignored) {}
            }, "noway-clipimage-out");
            reader.setDaemon(true);
            reader.start();
        }
        if (!pr.waitFor(TIMEOUT_S, TimeUnit.SECONDS)) {
            // A stuck tool is killed before throwing, so no child outlives the call.
            pr.destroyForcibly();
            throw new java.util.concurrent.TimeoutException("clipboard tool timed out");
        }
        // The join is bounded. If the reader has not finished, text stays null and "" is returned.
        if (reader != null) reader.join(1000);
        return text[0] == null ? "" : new String(text[0]).trim();
    }

    /**
     * Scale to MAX_SIDE then JPEG in steps (quality down, then resolution down) until under
     * MAX_BYTES. At 64 px and low quality the result is accepted regardless, so this always
     * returns for any decodable input.
     */
    public static Pic encode(BufferedImage img) {
        // The starting side is never larger than the source's longest edge. With an 800x600
        // source, side starts at 800.
        int side = Math.min(MAX_SIDE, Math.max(img.getWidth(), img.getHeight()));
        while (true) {
            BufferedImage rgb = scaled(img, side);           // RGB, white floor
            // Steps are 0.85, 0.75, 0.65, 0.55, 0.45, 0.35. Repeated float subtraction can land
            // just under 0.35, so the bound is 0.3499 to keep the last step.
            for (float q = 0.85f; q >= 0.3499f; q -= 0.1f) {
                byte[] b = jpeg(rgb, q);
                // The size rule is waived only at side <= 64 on the 0.35 step. This exit makes the
                // loop terminate even when nothing fits.
                if (b.length <= MAX_BYTES || (side <= 64 && q < 0.40f)) {
                    return new Pic(b, rgb.getWidth(), rgb.getHeight());
                }
            }
            // Each round shrinks the side by about 20%. From 960 it goes 768, 614, 491, ... 82,
            // 66, then stays clamped at 64.
            side = Math.max(64, Math.round(side * 0.80f)); // shave resolution, retry
        }
    }

    /**
     * Downscale so the longest edge is at most {@code side}. Intermediate halving steps keep
     * alpha; the final draw goes to opaque RGB on a white background.
     */
    private static BufferedImage scaled(BufferedImage src, int side) {
        int sw = src.getWidth(), sh = src.getHeight();
        // k <= 1, so small images keep their own size.
        float k = Math.min(1f, (float) side / Math.max(sw, sh)); // never up-scale
        // The max(1, ...) stops a thin strip collapsing to zero. For 4000x10 at side 960, k =
        // 0.24, giving 960x2.
        int tw = Math.max(1, Math.round(sw * k));
        int th = Math.max(1, Math.round(sh * k));

        // Big shrinks are done in halving steps before the final resample.
        BufferedImage cur = src;
        int cw = sw, ch = sh;
        // Halve only while both halves still cover the target. For 3840x2160 to 960x540 the steps
        // are 1920x1080, then 960x540, then a final same-size draw.
        while (cw / 2 >= tw && ch / 2 >= th) {
            cw /= 2; ch /= 2;
            // Intermediates stay ARGB so transparency survives until the single white flattening
            // in the last draw.
            cur = draw(cur, cw, ch, BufferedImage.TYPE_INT_ARGB);
        }
        return draw(cur, tw, th, BufferedImage.TYPE_INT_RGB);
    }

    /** Resample {@code src} into a new image; opaque RGB targets get a white floor first. */
    private static BufferedImage draw(BufferedImage src, int w, int h, int type) {
        BufferedImage out = new BufferedImage(w, h, type);
        Graphics2D g = out.createGraphics();
        try {
            if (type == BufferedImage.TYPE_INT_RGB) {
                g.setColor(Color.WHITE); // alpha becomes white, not black, on JPEG
                g.fillRect(0, 0, w, h);
            }
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,     RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,  RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(src, 0, 0, w, h, null);
        } finally {
            g.dispose();
        }
        return out;
    }

    private static byte[] jpeg(BufferedImage rgb, float quality) {
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The stream is closed by try-with-resources before toByteArray, so all written bytes are
        // flushed.
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
            w.setOutput(ios);
            ImageWriteParam prm = w.getDefaultWriteParam();
            prm.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            prm.setCompressionQuality(quality);
            w.write(null, new IIOImage(rgb, null, null), prm);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // A fresh writer is taken per call and disposed each time, so no writer state carries
            // over between qualities.
            w.dispose();
        }
        return bos.toByteArray();
    }

    // =====================================================================================
    //  Render side: decode off-thread, upload once on the client thread.
    // =====================================================================================

    /** imgId -> texture. */
    private static final java.util.Map<String, Tex> LOADED = new java.util.concurrent.ConcurrentHashMap<>();
    /** Ids currently being decoded (avoid duplicate jobs). */
    private static final java.util.Set<String> PENDING =
        java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Ids that will never upload (not an image / upload failed), so they are not re-queued
     * on every call. Cleared by {@link #release}. */
    private static final java.util.Set<String> FAILED =
        java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Ensure a texture exists for {@code imgId}; returns it, or null while still loading.
     * Decode happens off-thread; only the NativeImage copy + register is on the client
     * thread. A broken image stays null permanently (FAILED) until released.
     */
    public static Tex texture(String imgId, byte[] jpeg) {
        Tex t = LOADED.get(imgId);
        // PENDING.add is the atomic claim: only the caller that adds the id queues a decode.
        // Others get null until LOADED is filled, and FAILED ids are never re-queued.
        if (t != null || jpeg == null || FAILED.contains(imgId) || !PENDING.add(imgId)) return t;
        EXEC.execute(() -> {
            final int w, h;
            final int[] px;
            try {
                BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
                if (img == null) throw new IOException("not an image");
                w = img.getWidth(); h = img.getHeight();
                px = img.getRGB(0, 0, w, h, null, 0, w); // ARGB ints, alpha forced opaque below
            } catch (Throwable e) {
                LOG.warn("[Noway] chat image {} not decodable: {}", imgId, e.toString());
                // FAILED is set before PENDING is cleared. A concurrent texture() call therefore
                // sees the failure instead of re-claiming the id.
                FAILED.add(imgId);
                PENDING.remove(imgId);
                return;
            }
            final int fw = w, fh = h;
            Minecraft.getInstance().execute(() -> {
                // Released while decoding: don't register anything.
                if (!PENDING.remove(imgId)) return;
                try {
                    Identifier id = idFor(imgId);
                    NativeImage nativeImg = new NativeImage(fw, fh, false);
                    for (int yy = 0; yy < fh; yy++)
                        for (int xx = 0; xx < fw; xx++)
                            nativeImg.setPixel(xx, yy, 0xFF000000 | px[yy * fw + xx]);
                    Minecraft.getInstance().getTextureManager()
                        .register(id, new DynamicTexture(() -> "noway chat image", nativeImg));
                    LOADED.put(imgId, new Tex(id, fw, fh));
                } catch (Throwable e) {
                    LOG.warn("[Noway] chat image {} upload failed: {}", imgId, e.toString());
                    FAILED.add(imgId);
                }
            });
        });
        return null;
    }

    /** Ready texture or null, never decodes. */
    public static Tex cached(String imgId) { return LOADED.get(imgId); }

    /** Forget an image and free its texture; the release itself runs on the client thread. */
    public static void release(String imgId) {
        // Clear the sticky failure so the same id gets a fresh decode attempt later.
        PENDING.remove(imgId);
        FAILED.remove(imgId);
        Tex t = LOADED.remove(imgId);
        if (t == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Texture release happens on the client thread. If already there it is immediate,
        // otherwise it is queued.
        if (mc.isSameThread()) mc.getTextureManager().release(t.id());
        else mc.execute(() -> mc.getTextureManager().release(t.id()));
    }

    /** Draw the whole texture scaled into the given rectangle. */
    public static void draw(net.minecraft.client.gui.GuiGraphicsExtractor g, Tex t, int x, int y, int w, int h) {
        if (t == null || w <= 0 || h <= 0) return;
        // Source region and texture size are both the full t.w x t.h, so the whole texture is
        // stretched into w x h.
        g.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, t.id(),
               x, y, 0f, 0f, w, h, t.w(), t.h(), t.w(), t.h(), 0xFFFFFFFF);
    }

    /** Stable, resource-path-safe id: {@code clip/<hash>_<sanitized imgId, max 40 chars>}. */
    private static Identifier idFor(String imgId) {
        // Only [a-z0-9_.-] survive, so the result is usable as a resource path.
        String clean = imgId.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        if (clean.length() > 40) clean = clean.substring(0, 40);
        // The hash is taken from the raw imgId, so ids that sanitize or truncate to the same text
        // still get different paths.
        return Identifier.fromNamespaceAndPath("noway", "clip/" + Integer.toHexString(imgId.hashCode()) + "_" + clean);
    }

    /** DEV hook: exercise clipboard/screenshot acquire + bounded encode. Writes the JPEG to
     *  config/noway-dev and logs bytes/px/err. */
    static boolean dev(Minecraft mc, String c) {
        boolean clip = c.equals("clipimg");
        boolean shot = c.equals("shotimg");
        // Any other command returns false and nothing runs.
        if (!clip && !shot) return false;
        String name = clip ? "clip.jpg" : "shot.jpg";
        BiConsumer<Pic, String> cb = (pic, err) -> {
            if (pic == null) { LOG.info("[Noway] {}: {}", c, err); return; }
            try {
                java.nio.file.Path out = net.fabricmc.loader.api.FabricLoader.getInstance()
                    .getConfigDir().resolve("noway-dev").resolve(name);
                Files.createDirectories(out.getParent());
                Files.write(out, pic.jpeg());
                LOG.info("[Noway] {}: {} bytes {}x{} -> {}", c, pic.jpeg().length, pic.w(), pic.h(), out);
            } catch (Exception e) { LOG.warn("[Noway] {}: write failed {}", c, e.toString()); }
        };
        if (clip) fromClipboard(cb); else latestScreenshot(cb);
        return true;
    }
}
