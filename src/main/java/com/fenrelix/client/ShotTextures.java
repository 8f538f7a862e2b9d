/*
 * Decodes screenshot files into GPU textures for thumbnails and full-size views without blocking
 * the render thread. wantThumb and wantFull record a key as pending and hand the decode to a
 * shared pool of three daemon threads; each worker reports a Done record through post, which
 * queues it under lock. pump, called on the render thread, drains that queue, clears the pending
 * key, records source sizes or failures, and registers the image as a texture in an access-ordered
 * LinkedHashMap. trimThumbs and trimFull then evict least recently used entries, while close
 * discards queued results and makes late worker results free their own images until reopen.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/**
 * Screenshot textures. Images are decoded and resized on worker threads; the finished images
 * are uploaded as textures by {@link #pump(int)} and kept in LRU caches for thumbnails and
 * full-size views.
 */
final class ShotTextures {
    /** Maximum number of thumbnail decodes in flight. */
    static final int MAX_IN_FLIGHT = 6;

    /**
     * trimFull evicts down to this many full-size textures, though keys in its keep set can leave
     * more.
     */
    private static final int FULL_CAP = 3;

    record Tex(Identifier id, int w, int h, long at) {}
    /**
     * A worker's result. A null image with failed false means the decode was skipped after close;
     * failed true makes pump mark the key broken.
     */
    private record Done(String key, boolean full, NativeImage img, int srcW, int srcH, boolean failed) {}

    /**
     * Each upload gets a fresh identifier, so a replaced texture can be released without touching
     * its successor.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final ExecutorService POOL =
            Executors.newFixedThreadPool(3, r -> {
                Thread t = new Thread(r, "noway-shots");
                t.setDaemon(true); // never blocks JVM exit
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

    /**
     * Guards done and closed, the only state shared with worker threads.
     */
    private final Object lock = new Object();
    private final ArrayDeque<Done> done = new ArrayDeque<>();
    private boolean closed;

    private final Set<String> pendingThumbs = new HashSet<>();
    private final Set<String> pendingFull = new HashSet<>();
    /**
     * Access order makes thumb() and put() count as use, so iteration starts at the least recently
     * used key, which trim relies on.
     */
    private final LinkedHashMap<String, Tex> thumbs = new LinkedHashMap<>(64, 0.75F, true);
    private final LinkedHashMap<String, Tex> fulls = new LinkedHashMap<>(8, 0.75F, true);
    /** Source image dimensions by key; kept when textures are evicted. */
    final Map<String, int[]> sizes = new ConcurrentHashMap<>();

    /** Keys whose decode failed; they are not queued again. */
    final Set<String> broken = ConcurrentHashMap.newKeySet();

    /** Decodes in flight across thumbnails and full images. */
    int inFlight() {
        return pendingThumbs.size() + pendingFull.size();
    }

    Tex thumb(String key) {
        return thumbs.get(key);
    }

    Tex full(String key) {
        return fulls.get(key);
    }

    /** Queue a thumbnail decode (once per key). Returns false if too many decodes are in flight. */
    boolean wantThumb(String key, Path p, int tw, int th, int radius) {
        // Keys already cached, queued or broken count as handled and return true without queuing
        // again.
        if (thumbs.containsKey(key) || pendingThumbs.contains(key) || broken.contains(key)) return true;
        if (inFlight() >= MAX_IN_FLIGHT) return false;
        pendingThumbs.add(key);
        POOL.execute(() -> decodeThumb(key, p, tw, th, radius));
        return true;
    }

    /** Queue a full decode, resized to fit maxW×maxH. */
    void wantFull(String key, Path p, int maxW, int maxH) {
        if (fulls.containsKey(key) || pendingFull.contains(key) || broken.contains(key)) return;
        // Full decodes may queue up to 8 in flight, above the thumbnail cap of 6: with 6
        // thumbnails pending, wantThumb refuses but a full view can still queue. A refused request
        // is dropped, so callers must ask again.
        if (inFlight() >= 8) return;
        pendingFull.add(key);
        POOL.execute(() -> decodeFull(key, p, Math.max(16, maxW), Math.max(16, maxH)));
    }

    private boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    private void decodeThumb(String key, Path p, int tw, int th, int radius) {
        // The empty, non-failed result lets pump clear the pending key after a reopen without
        // marking it broken.
        if (isClosed()) {
            post(new Done(key, false, null, 0, 0, false));
            return;
        }
        NativeImage out = null;
        int sw = 0, sh = 0;
        boolean failed = false;
        try (InputStream in = Files.newInputStream(p);
                NativeImage src = NativeImage.read(in)) {
            sw = src.getWidth();
            sh = src.getHeight();
            // Center-crop to the thumbnail's aspect ratio, then resize once.
            int cw = sw, ch = sh;
            // Crops the wider dimension. Example: a 1920×1080 source into 200×100 gives 192000 <
            // 216000, so ch = 960 and the crop starts 60 rows down.
            if ((long) sw * th > (long) sh * tw) cw = Math.max(1, Math.round((float) (sh * tw) / th));
            else ch = Math.max(1, Math.round((float) (sw * th) / tw));
            out = new NativeImage(tw, th, false);
            src.resizeSubRectTo((sw - cw) / 2, (sh - ch) / 2, cw, ch, out);
            roundCorners(out, radius);
        } catch (Throwable ex) {
            failed = true;
            if (out != null) {
                out.close();
                out = null;
            }
        }
        post(new Done(key, false, out, sw, sh, failed));
    }

    /** Decodes the full image, scaled down to fit maxW×maxH if larger. */
    private void decodeFull(String key, Path p, int maxW, int maxH) {
        if (isClosed()) {
            post(new Done(key, true, null, 0, 0, false));
            return;
        }
        NativeImage src = null;
        NativeImage out = null;
        int sw = 0, sh = 0;
        boolean failed = false;
        try (InputStream in = Files.newInputStream(p)) {
            src = NativeImage.read(in);
            sw = src.getWidth();
            sh = src.getHeight();
            // Clamped to 1 so images are never upscaled; 3840×2160 into 1920×1080 gives 0.5 and a
            // 1920×1080 result.
            float scale = Math.min(1F, Math.min((float) maxW / sw, (float) maxH / sh));
            // Scales within 0.1% of 1 skip the resize and reuse the source image.
            if (scale < 0.999F) {
                int w = Math.max(1, Math.round(sw * scale)), h = Math.max(1, Math.round(sh * scale));
                out = new NativeImage(w, h, false);
                src.resizeSubRectTo(0, 0, sw, sh, out);
                src.close();
            } else {
                out = src;
            }
            // From here src belongs to out, so the finally block must not close it.
            src = null; // transferred to `out`
        } catch (Throwable t) {
            failed = true;
            // If the resize threw, out is the new buffer and src is still held; out is closed here
            // and src in finally.
            if (out != null && out != src) out.close();
            out = null;
        } finally {
            if (src != null) src.close(); // resize threw mid-flight
        }
        post(new Done(key, true, out, sw, sh, failed));
    }

    /** Fades the alpha of the corner pixels to give the image anti-aliased rounded corners. */
    private static void roundCorners(NativeImage img, int radius) {
        int w = img.getWidth(), h = img.getHeight();
        // A radius above half the shorter side is clamped: 160×90 with radius 60 becomes 45.
        radius = Math.min(radius, Math.min(w, h) / 2);
        if (radius <= 0)
            return;
        for (int y = 0; y < radius; y++)
            for (int x = 0; x < radius; x++) {
                float dx = radius - x - 0.5F, dy = radius - y - 0.5F;
                // Coverage is 1 inside the arc and 0 half a pixel beyond it. With radius 4, pixel
                // (0,0) has distance about 4.95 from the arc centre, giving 0, fully transparent.
                float cover = Math.max(0F, Math.min(1F, radius + 0.5F - (float) Math.sqrt(dx * dx + dy * dy)));
                if (cover >= 1F)
                    continue; // fully inside the rounded rect
                // The same coverage is mirrored onto all four corners.
                mask(img, x, y, cover);
                mask(img, w - 1 - x, y, cover);
                mask(img, x, h - 1 - y, cover);
                mask(img, w - 1 - x, h - 1 - y, cover);
            }
    }

    private static void mask(NativeImage img, int x, int y, float coverage) {
        // Only alpha is scaled; the unsigned shift keeps alpha values above 127 positive, and
        // colour channels are untouched.
        int c = img.getPixel(x, y), a = Math.round((c >>> 24) * coverage);
        img.setPixel(x, y, (a << 24) | (c & 0xFFFFFF));
    }

    private void post(Done d) {
        synchronized (lock) {
            // After close no pump will upload this result, so its image is freed here.
            if (closed) {
                if (d.img() != null)
                    d.img().close();
                return;
            }
            done.add(d);
        }
    }

    /** Upload up to `max` finished decodes as textures. Runs on the render thread. */
    void pump(int max) {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        for (int i = 0; i < max; i++) {
            Done d;
            // Only the poll holds the lock; texture registration runs outside it so workers are
            // not blocked.
            synchronized (lock) {
                d = done.poll();
            }
            if (d == null)
                return;
            (d.full() ? pendingFull : pendingThumbs).remove(d.key());
            // A width above zero means the file was read, even if later steps failed.
            if (d.srcW() > 0)
                sizes.put(d.key(), new int[]{d.srcW(), d.srcH()});
            if (d.img() == null) {
                if (d.failed())
                    broken.add(d.key());
                continue;
            }
            int w = d.img().getWidth(), h = d.img().getHeight();
            Identifier id = Identifier.fromNamespaceAndPath("noway", "shots/" + SEQ.incrementAndGet());
            DynamicTexture t = new DynamicTexture(() -> "noway screenshot", d.img());
            tm.register(id, t);
            t.upload();
            // Re-pumping a key replaces its texture; the previous one is released.
            Tex old = (d.full() ? fulls : thumbs).put(d.key(), new Tex(id, w, h, System.currentTimeMillis()));
            if (old != null)
                tm.release(old.id());
        }
    }

    void trimThumbs(int cap, Set<String> keep) {
        trim(thumbs, cap, keep);
    }

    void trimFull(Set<String> keep) {
        trim(fulls, FULL_CAP, keep);
    }

    /** Evicts least recently used textures not in `keep` until at most `cap` remain. */
    private static void trim(LinkedHashMap<String, Tex> m, int cap, Set<String> keep) {
        if (m.size() <= cap)
            return;
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        var it = m.entrySet().iterator();
        // Kept keys are skipped; if every remaining entry is kept, the iterator runs out and the
        // map stays above cap.
        while (m.size() > cap && it.hasNext()) {
            var e = it.next();
            if (keep.contains(e.getKey()))
                continue;
            it.remove();
            tm.release(e.getValue().id());
        }
    }

    /** Drops every texture and record kept for this key. */
    void forget(String key) {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        // A decode already in flight for the key is not cancelled, so pump may cache its result
        // afterwards.
        Tex t = thumbs.remove(key);
        if (t != null)
            tm.release(t.id());
        t = fulls.remove(key);
        if (t != null)
            tm.release(t.id());
        sizes.remove(key);
        // Clearing broken lets a later request queue a decode for this key again.
        broken.remove(key);
    }

    /** Cached textures, for diagnostics. */
    int cached() {
        return thumbs.size() + fulls.size();
    }

    /** Accepts decode results again after {@link #close()}. */
    void reopen() {
        synchronized (lock) {
            closed = false;
        }
    }

    /** Discards pending results and releases all textures. */
    void close() {
        synchronized (lock) {
            // Setting closed under the lock makes any worker posting after this point close its
            // own image.
            closed = true;
            for (Done d : done) {
                if (d.img() != null)
                    d.img().close();
            }
            done.clear();
        }
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        for (Tex t : new ArrayList<>(thumbs.values()))
            tm.release(t.id());
        for (Tex t : new ArrayList<>(fulls.values()))
            tm.release(t.id());
        thumbs.clear();
        fulls.clear();
        // Results of in-flight decodes are discarded, so their keys are cleared here for later
        // requests.
        pendingThumbs.clear();
        pendingFull.clear();
    }
}
