package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** The current server's favicon as a rounded square, built once on the CPU:
 *  Catmull-Rom resampling with a light unsharp pass, composited over a flat dark plate,
 *  corners rounded with an anti-aliased rim, a bright edge that is stronger toward the top,
 *  and a diagonal sheen that sweeps across every few seconds. */
public final class ServerIcon {
    private ServerIcon() {}

    /**
     * The texture is registered once under this fixed id and then reused, so only one server icon
     * exists at a time.
     */
    private static final Identifier ID = Identifier.fromNamespaceAndPath("noway", "server_icon");
    private static final long SHINE_EVERY = 7000, SHINE_TIME = 900;
    private static String loaded;
    private static DynamicTexture tex;
    private static int[] base;          // ARGB already composited onto the dark BG, rounded
    private static int size;
    private static int lastFrame = -2;

    public static Identifier texture(ServerData sd, int px) {
        byte[] bytes = sd.getIconBytes();
        if (bytes == null || bytes.length == 0) return null;
        px = Math.max(16, Math.min(256, px)); // keep the texture between 16 and 256 pixels
        // The cache key covers the address, the icon bytes and the size, so a new icon or a new
        // requested size rebuilds the texture. The same server at the same size reuses it.
        String key = sd.ip + ":" + bytes.length + ":" + Arrays.hashCode(bytes) + ":" + px;
        if (!key.equals(loaded)) {
            try (NativeImage src = NativeImage.read(bytes)) {
                base = make(src, px);
                size = px;
                NativeImage img = new NativeImage(px, px, false);
                for (int y = 0; y < px; y++)
                    for (int x = 0; x < px; x++) img.setPixel(x, y, base[y * px + x]);
                tex = new DynamicTexture(() -> "noway server icon", img);
                Minecraft.getInstance().getTextureManager().register(ID, tex);
                loaded = key;
                // -2 never matches a real frame (-1 or 0 and up), so the next shine() always
                // repaints and uploads.
                lastFrame = -2;
            } catch (Exception e) {
                // The key is recorded even on failure, so an undecodable icon is not re-read every
                // frame. Null is returned until the key changes.
                loaded = key;
                tex = null;
                return null;
            }
        }
        if (tex == null) return null;
        shine();
        return ID;
    }

    /** System-time driven sheen sweep: rewrites the pixels only when the animation frame
     *  changes, then one GPU upload; between shines it idles. */
    private static void shine() {
        long t = System.currentTimeMillis() % SHINE_EVERY;
        // Each step is 16 ms, so 900 / 16 gives about 56 frames per sweep. Outside the window
        // every call maps to -1, which repaints only once.
        int frame = t < SHINE_TIME ? (int) (t / 16) : -1; // ~60 steps across the slide
        if (frame == lastFrame) return;
        lastFrame = frame;
        NativeImage img = tex.getPixels();
        if (img == null) return;
        // While frame is -1 the loop below copies base unchanged, which removes the last sweep's
        // highlight.
        float pos = frame < 0 ? -9f : -0.35f + 1.7f * (t / (float) SHINE_TIME); // ribbon slides on and off
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int c = base[y * size + x];
                int a = c >>> 24;
                if (frame >= 0 && a > 0) {
                    // (x + y) / (2 * size) runs from 0 to just under 1, and pos runs from -0.35 to
                    // 1.35, so the band enters and leaves fully off the icon.
                    float d = (x + y) / (2f * size) - pos; // band centered on the x+y diagonal
                    // Peak lift is 0.42. At d = 0.1, exp(-0.01 / 0.006) is about 0.19, so k is
                    // about 0.08.
                    float k = 0.42f * (float) Math.exp(-(d * d) / 0.006f);
                    int r = lift((c >> 16) & 255, k), g = lift((c >> 8) & 255, k), b = lift(c & 255, k);
                    c = (a << 24) | (r << 16) | (g << 8) | b;
                }
                img.setPixel(x, y, c);
            }
        }
        tex.upload();
    }

    /**
     * Moves v toward white by fraction k: v = 100, k = 0.42 gives 100 + 155 * 0.42 = 165.
     */
    private static int lift(int v, float k) { return Math.min(255, Math.round(v + (255 - v) * k)); }

    private static int[] make(NativeImage src, int px) {
        int sw = src.getWidth(), sh = src.getHeight();
        // Premultiplied float channels so resampling never bleeds color out of transparent pixels.
        float[][] ch = new float[4][sw * sh];
        for (int y = 0; y < sh; y++) for (int x = 0; x < sw; x++) {
            int c = src.getPixel(x, y);
            float a = ((c >>> 24) & 255) / 255f;
            int i = y * sw + x;
            ch[0][i] = ((c >> 16) & 255) / 255f * a;
            ch[1][i] = ((c >> 8) & 255) / 255f * a;
            ch[2][i] = (c & 255) / 255f * a;
            ch[3][i] = a;
        }
        // Separable cubic resample, then an unsharp pass that is stronger when magnifying.
        float sharp = px > sw ? 0.45f : 0.25f;
        float[][] out = new float[4][];
        for (int k = 0; k < 4; k++) out[k] = sharpen(resample(ch[k], sw, sh, px, px), px, px, sharp);

        int[] res = new int[px * px];
        // Corner radius is 22% of the side: px = 64 gives r of about 14.1.
        float r = px * 0.22f, half = px / 2.0f;
        for (int y = 0; y < px; y++) {
            for (int x = 0; x < px; x++) {
                int i = y * px + x;
                // 4x4 supersampled rounded-rect coverage: the anti-alias rim.
                float cover = 0;
                for (int sy = 0; sy < 4; sy++) for (int sx = 0; sx < 4; sx++) {
                    float dx = x + (sx + 0.5f) / 4, dy = y + (sy + 0.5f) / 4;
                    if (sdf(dx, dy, half, r) <= 0) cover += 1 / 16f;
                }
                // Fully uncovered pixels keep the array's zero, which is transparent black.
                if (cover <= 0) continue;
                // Premultiplied icon over the dark plate.
                float a = clamp(out[3][i]);
                // Divide out alpha to recover straight color. The a > 0 test avoids dividing by
                // zero, and the clamp absorbs overshoot from sharpening.
                float cr = a > 0 ? clamp(out[0][i] / a) : 0, cg = a > 0 ? clamp(out[1][i] / a) : 0, cb = a > 0 ? clamp(out[2][i] / a) : 0;
                cr = cr * a + 0.07f * (1 - a);
                cg = cg * a + 0.07f * (1 - a);
                cb = cb * a + 0.08f * (1 - a);
                // Lighten a thin band along the rounded rim.
                float d = -sdf(x + .5f, y + .5f, half, r); // >0 inside
                // Full strength at the boundary, half at 0.8 px inside. Rim pixels centred outside
                // the shape give d < 0 and edge > 1, which the clamps below cap.
                float edge = d < 1.6f ? (1.6f - d) / 1.6f : 0;    // thin band at the hard edge
                // Edge factor is 0.48 at the top row and falls toward 0.18 at the bottom.
                edge *= 0.18f + 0.30f * (1 - (float) y / px);     // stronger toward the top
                cr += (1 - cr) * edge; cg += (1 - cg) * edge; cb += (1 - cb) * edge;
                // Alpha is coverage only: the icon's own transparency was already blended onto the
                // plate, so the inside is opaque.
                int A = Math.round(cover * 255);
                res[i] = (A << 24) | (Math.round(clamp(cr) * 255) << 16)
                        | (Math.round(clamp(cg) * 255) << 8) | Math.round(clamp(cb) * 255);
            }
        }
        return res;
    }

    /** Signed distance to a rounded square (negative inside). */
    private static float sdf(float x, float y, float half, float r) {
        float qx = Math.abs(x - half) - (half - r), qy = Math.abs(y - half) - (half - r);
        float ox = Math.max(qx, 0), oy = Math.max(qy, 0);
        return (float) Math.sqrt(ox * ox + oy * oy) + Math.min(Math.max(qx, qy), 0) - r;
    }

    private static float clamp(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    static float[] resample(float[] in, int w, int h, int nw, int nh) {
        return pass(pass(in, w, h, nw, true), nw, h, nh, false);
    }

    private static float[] pass(float[] in, int w, int h, int n, boolean horiz) {
        int len = horiz ? w : h, other = horiz ? h : w;
        // When shrinking, the kernel is stretched by the scale to filter out detail. For example,
        // 64 to 32 gives fs = 2 and taps over about plus or minus 4 source pixels.
        float scale = len / (float) n, fs = Math.max(1f, scale), sup = 2f * fs;
        float[] out = new float[horiz ? n * h : w * n];
        for (int o = 0; o < n; o++) {
            // Maps output pixel centres onto source pixel centres, so scaling keeps the image
            // aligned rather than shifted by half a pixel.
            float center = (o + 0.5f) * scale - 0.5f;
            int lo = (int) Math.floor(center - sup), hi = (int) Math.ceil(center + sup);
            float[] wt = new float[hi - lo + 1];
            float sum = 0;
            // Weights are divided by their sum later, because the stretched or offset taps do not
            // add up to exactly 1.
            for (int s = lo; s <= hi; s++) { float v = cubic((s - center) / fs); wt[s - lo] = v; sum += v; }
            for (int j = 0; j < other; j++) {
                float acc = 0;
                for (int s = lo; s <= hi; s++) {
                    // Out-of-range taps repeat the border pixel.
                    int ss = Math.max(0, Math.min(len - 1, s)); // clamp at the edges
                    acc += wt[s - lo] * (horiz ? in[j * w + ss] : in[ss * w + j]);
                }
                if (horiz) out[j * n + o] = acc / sum;
                else out[o * w + j] = acc / sum;
            }
        }
        return out;
    }

    // Catmull-Rom cubic kernel.
    private static float cubic(float x) {
        x = Math.abs(x);
        if (x < 1) return 1.5f * x * x * x - 2.5f * x * x + 1;
        if (x < 2) return -0.5f * x * x * x + 2.5f * x * x - 4 * x + 2;
        return 0;
    }

    /** 3x3 unsharp mask on premultiplied channels, re-crisps what the resampler softens. */
    static float[] sharpen(float[] in, int w, int h, float amount) {
        float[] out = new float[in.length];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            float s = 0;
            for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                int xx = Math.max(0, Math.min(w - 1, x + dx)), yy = Math.max(0, Math.min(h - 1, y + dy));
                s += in[yy * w + xx];
            }
            float v = in[y * w + x];
            // Pushes v away from its 3x3 mean: v = 0.6, mean 0.5, amount 0.45 gives 0.645. Results
            // can leave 0..1, and make() clamps them.
            out[y * w + x] = v + amount * (v - s / 9f);
        }
        return out;
    }
}
