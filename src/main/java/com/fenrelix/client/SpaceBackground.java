/*
 * Builds and paints an animated menu backdrop in layers. A static initializer fills the
 * galaxy-particle and star tables from a fixed seed, and the first draw() call generates and
 * registers two domain-warped noise nebula images plus a radial glow and a vignette texture. Each
 * frame, draw() eases the mouse position into the shared px/py parallax state and scales the pose
 * so it can work in physical pixels. It then paints, back to front, a gradient, the nebulae, the
 * far stars, the galaxy and its core glow, the nearer stars, a shooting star and the vignette.
 * When Theme.chrome() is true it hands the whole frame to ChromeBackground instead.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Custom space menu background: procedural nebula, a rotating galaxy,
 * multi-layer stars with shooting stars and mouse parallax.
 */
final class SpaceBackground {
    private SpaceBackground() {}

    private static final Identifier NEB_A = Identifier.fromNamespaceAndPath("noway", "space/nebula_a");
    private static final Identifier NEB_B = Identifier.fromNamespaceAndPath("noway", "space/nebula_b");
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("noway", "space/glow");
    private static final Identifier VIGNETTE = Identifier.fromNamespaceAndPath("noway", "space/vignette");

    /**
     * The nebula images are generated at this size and stretched over the screen in draw(), so
     * these values change the cost of make() but not the on-screen size.
     */
    private static final int NW = 384;
    private static final int NH = 216;
    /**
     * GS is the side length of both the glow and the vignette image; draw() passes it as both
     * region and texture size, so each blit samples the whole image.
     */
    private static final int GS = 128;

    /**
     * Set on the first make() call and never cleared, so the textures are generated and registered
     * once.
     */
    private static boolean made;

    // galaxy: logarithmic spiral arms + halo
    private static final int GN = 2400;
    /**
     * Per particle: gR is the orbit radius (clamped at 0.01 and possibly a little above 1), gA the
     * base angle in radians, gB the brightness (about 0.11 to 1) and gS the spot size multiplier
     * (1 or 2).
     */
    private static final float[] gR = new float[GN];
    private static final float[] gA = new float[GN];
    private static final float[] gB = new float[GN];
    private static final byte[] gS = new byte[GN];

    // background stars in three depth layers; layer 2 is nearest and twinkles
    private static final int SN = 300;
    /**
     * Per star: sX and sY are positions as fractions 0..1 of the screen, sP is the twinkle phase
     * 0..6.28 and sL is the layer 0, 1 or 2.
     */
    private static final float[] sX = new float[SN];
    private static final float[] sY = new float[SN];
    private static final float[] sP = new float[SN];
    private static final byte[] sL = new byte[SN];

    /**
     * Origin of the animation clock; t in draw() is seconds since this moment.
     */
    private static final long T0 = System.nanoTime();
    /**
     * shootAt is the clock time at which the next shooting star starts. The initial 3 delays the
     * first one by three seconds. shootX and shootY are fractions of W and H, and shootDir is in
     * radians.
     */
    private static float shootAt = 3f, shootX, shootY, shootDir;
    private static final Random RND = new Random();
    private static float px, py; // smoothed parallax, -1..1
    private static long lastFrame = System.nanoTime();

    // spot size unit, derived from the gui scale in draw()
    private static int px1 = 1;

    static {
        // The fixed seed gives the same galaxy and starfield on every launch. Draws are consumed
        // in order, so adding a draw to the first loop moves every star in the second.
        Random r = new Random(7);
        for (int i = 0; i < GN; i++) {
            // Every fifth particle (i % 5 == 0) belongs to the round halo; the other 80% go to the
            // arms.
            boolean arm = i % 5 != 0;
            // The exponent biases radii toward the centre, more strongly for the halo. For a
            // uniform draw of 0.5, an arm particle gets 0.5^1.25 ≈ 0.42 → 0.43, and a halo
            // particle gets 0.5^2.2 ≈ 0.22 → 0.23.
            float rad = (float) Math.pow(r.nextFloat(), arm ? 1.25 : 2.2) * 0.98f + 0.02f;
            float a;
            if (arm) {
                // i % 2 picks one of two arms half a turn apart. The log term makes the angle grow
                // with log radius, which traces a logarithmic spiral. The Gaussian scatter widens
                // toward the centre, with a factor of 1.09 at radius 0.02 and 0.6 at radius 1.
                a = (i % 2) * (float) Math.PI
                    + 2.9f * (float) Math.log(rad + 0.06)
                    + (float) r.nextGaussian() * 0.28f * (1.1f - rad * 0.5f);
                rad += (float) r.nextGaussian() * 0.025f;
            } else {
                a = r.nextFloat() * (float) Math.PI * 2;
            }
            // The radial jitter above can push an arm particle to zero or below, so the radius is
            // floored at 0.01.
            gR[i] = Math.max(0.01f, rad);
            gA[i] = a;
            // Brightness falls with radius, from a factor of 1.0 at the centre to 0.25 at radius
            // 1, and is then scaled by a random 0.45..1.
            gB[i] = (0.25f + 0.75f * (float) Math.pow(1 - Math.min(1f, rad), 1.4)) * (0.45f + 0.55f * r.nextFloat());
            gS[i] = (byte) (r.nextFloat() < 0.05f && rad < 0.6f ? 2 : 1);
        }
        for (int i = 0; i < SN; i++) {
            sX[i] = r.nextFloat();
            sY[i] = r.nextFloat();
            sP[i] = r.nextFloat() * 6.28f;
            float l = r.nextFloat();
            // This splits the stars roughly 55% far, 33% middle and 12% near.
            sL[i] = (byte) (l < 0.55f ? 0 : l < 0.88f ? 1 : 2);
        }
    }

    private static void make() {
        if (made) return;
        made = true;
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        tm.register(NEB_A, new DynamicTexture(() -> "noway nebula a", nebula(11, 0.0062f, 0.62f)));
        tm.register(NEB_B, new DynamicTexture(() -> "noway nebula b", nebula(23, 0.011f, 0.42f)));

        NativeImage glow = new NativeImage(GS, GS, false);
        NativeImage vig = new NativeImage(GS, GS, false);
        for (int y = 0; y < GS; y++) {
            for (int x = 0; x < GS; x++) {
                // Maps each pixel centre to -1..1, so d is 0 at the centre, about 1 at the edge
                // midpoints and about 1.41 at the corners.
                float dx = (x + 0.5f) / GS * 2 - 1, dy = (y + 0.5f) / GS * 2 - 1;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                // Glow alpha is (1-d)^2.6 and is zero outside the unit circle; for example, d =
                // 0.5 gives 0.165, which is alpha 42.
                float g = (float) Math.pow(Math.max(0f, 1f - d), 2.6);
                glow.setPixel(x, y, argb(Math.round(g * 255), 0xF2F3F7));
                // The vignette is fully transparent within d 0.45 and ramps to alpha 235 at d
                // 1.25, so the corners get the full darkening.
                float v = smooth(0.45f, 1.25f, d);
                vig.setPixel(x, y, argb(Math.round(v * 235), 0x000000));
            }
        }
        tm.register(GLOW, new DynamicTexture(() -> "noway glow", glow));
        tm.register(VIGNETTE, new DynamicTexture(() -> "noway vignette", vig));
    }

    private static NativeImage nebula(int seed, float freq, float strength) {
        NativeImage img = new NativeImage(NW, NH, false);
        for (int y = 0; y < NH; y++) {
            for (int x = 0; x < NW; x++) {
                // Domain warp: two independent fbm fields (each 0..1) shift the sample point by
                // 0..60 pixels, which bends the noise into wisps.
                float wx = fbm(seed + 3, x * freq * 0.7f, y * freq * 0.7f) * 60;
                float wy = fbm(seed + 5, x * freq * 0.7f + 9, y * freq * 0.7f) * 60;
                float n = fbm(seed, (x + wx) * freq, (y + wy) * freq);
                // band brightest along a diagonal — reads as the galactic plane
                float band = 1 - Math.min(1f, Math.abs(y - (NH / 2f) - (x - NW / 2f) * -0.32f) / (NH * 0.55f));
                // Noise below 0.42 is transparent and reaches full strength at 0.86; away from the
                // band, 35% of the alpha remains.
                float a = smooth(0.42f, 0.86f, n) * (0.35f + 0.65f * band) * strength;
                // brightness variation near white
                int shade = 205 + Math.round(30 * n);
                img.setPixel(x, y, argb(Math.round(Math.min(1f, a) * 255), shade << 16 | shade << 8 | Math.min(255, shade + 8)));
            }
        }
        return img;
    }

    /**
     * Java int arithmetic wraps on overflow, so these products mix the lattice coordinates
     * deterministically. The low 24 bits divided by 2^24−1 give a value in 0..1.
     */
    private static float hash(int s, int x, int y) {
        int h = s * 374761393 + x * 668265263 + y * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / 16777215f;
    }

    /**
     * Value noise: hashes at the four surrounding lattice corners are blended with
     * smoothstep-eased fractions; floor rather than a cast keeps negative coordinates on the
     * correct cell.
     */
    private static float noise(int s, float x, float y) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        float fx = x - ix, fy = y - iy;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        float a = hash(s, ix, iy), b = hash(s, ix + 1, iy);
        float c = hash(s, ix, iy + 1), d = hash(s, ix + 1, iy + 1);
        return a + (b - a) * fx + (c - a) * fy + (a - b - c + d) * fx * fy;
    }

    /**
     * Five octaves, each with its seed offset by 31, halved amplitude and 2.03× frequency.
     * Dividing by the summed amplitudes (0.96875) keeps the result within 0..1.
     */
    private static float fbm(int s, float x, float y) {
        float sum = 0, amp = 0.5f, norm = 0;
        for (int o = 0; o < 5; o++) {
            sum += noise(s + o * 31, x, y) * amp;
            norm += amp;
            amp *= 0.5f;
            x *= 2.03f;
            y *= 2.03f;
        }
        return sum / norm;
    }

    /**
     * Clamps alpha to 0..255 and keeps only the low 24 bits of rgb; for example, argb(300,
     * 0x123456) gives 0xFF123456.
     */
    static int argb(int a, int rgb) {
        return (Math.max(0, Math.min(255, a)) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Hermite smoothstep: t at or below a gives 0, t at or above b gives 1, with an eased curve
     * between.
     */
    static float smooth(float a, float b, float t) {
        float x = Math.max(0, Math.min(1, (t - a) / (b - a)));
        return x * x * (3 - 2 * x);
    }

    /**
     * guiW and guiH are the GUI-scaled screen size, and mx and my are the mouse position in the
     * same units.
     */
    static void draw(GuiGraphicsExtractor g, int guiW, int guiH, int mx, int my) {
        // chrome theme uses its own background
        if (Theme.chrome()) { ChromeBackground.draw(g, guiW, guiH, mx, my); return; }
        make();
        Minecraft mc = Minecraft.getInstance();
        // Rounded GUI scale, at least 1. px1 is half of it, so a scale of 3 gives 1-pixel spots
        // and a scale of 4 gives 2-pixel spots.
        int gs = Math.max(1, Math.round(mc.getWindow().getGuiScale()));
        px1 = Math.max(1, gs / 2);
        // draw in gui size multiplied by the gui scale
        int W = guiW * gs, H = guiH * gs;
        long now = System.nanoTime();
        // dt is capped at 0.1 s so a stalled frame does not snap the parallax to the mouse.
        float dt = Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        float t = (now - T0) / 1e9f;

        float tx = guiW > 0 ? ((float) mx / guiW * 2 - 1) : 0;
        float ty = guiH > 0 ? ((float) my / guiH * 2 - 1) : 0;
        // Exponential easing toward the mouse. At 60 fps dt ≈ 0.0167, so k ≈ 0.042, which closes
        // about 4% of the gap per frame.
        float k = Math.min(1f, dt * 2.5f);
        px += (tx - px) * k;
        py += (ty - py) * k;

        // everything below is drawn in scaled-up pixel space
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Scaling by 1/gs lets every coordinate below be in physical pixels, up to W×H; popMatrix
        // must undo it.
        pose.scale(1f / gs, 1f / gs);

        // base gradient
        g.fillGradient(0, 0, W, H, 0xFF040509, 0xFF0A0B10);

        // nebula layers + slow parallax drift; overscan = pan headroom
        int over = Math.round(W * 0.12f);
        int nx = Math.round(-over - px * W * 0.012f + (float) Math.sin(t * 0.021) * W * 0.02f);
        int ny = Math.round(-over * 0.5f - py * H * 0.012f);
        g.blit(RenderPipelines.GUI_TEXTURED, NEB_A, nx, ny, 0, 0, W + 2 * over, H + over, NW, NH, NW, NH, 0xFFFFFFFF);
        int nx2 = Math.round(-over - px * W * 0.03f + (float) Math.cos(t * 0.017) * W * 0.03f);
        int ny2 = Math.round(-over * 0.5f - py * H * 0.03f);
        // The finer nebula is tinted at alpha 0x99 (60%) so that it sits over the first one.
        g.blit(RenderPipelines.GUI_TEXTURED, NEB_B, nx2, ny2, 0, 0, W + 2 * over, H + over, NW, NH, NW, NH, 0x99FFFFFF);

        drawStars(g, W, H, t, 0); // farthest layer behind the galaxy

        // galaxy: tilted ellipse with differential rotation
        float R = Math.min(W * 0.44f, H * 1.15f);
        float cx = W * 0.5f - px * W * 0.02f, cy = H * 0.47f - py * H * 0.02f;
        // tilt squashes y to 36% to make the disc look inclined, and rot turns the whole ellipse
        // by −0.33 rad.
        float tilt = 0.36f, rot = -0.33f;
        float cr = (float) Math.cos(rot), sr = (float) Math.sin(rot);
        // soft glow behind the galaxy
        int glowR = Math.round(R * 0.55f);
        g.blit(RenderPipelines.GUI_TEXTURED, GLOW, Math.round(cx - glowR), Math.round(cy - glowR * 0.62f),
            0, 0, glowR * 2, Math.round(glowR * 1.24f), GS, GS, GS, GS, 0x40FFFFFF);

        for (int i = 0; i < GN; i++) {
            float r = gR[i];
            // Angular speed is 0.034/(0.12+r): about 0.243 rad/s at r = 0.02 and 0.030 rad/s at r
            // = 1. Inner particles therefore orbit about 8× faster, which winds the arms over
            // time.
            float a = gA[i] + t * 0.034f / (0.12f + r);
            float x = r * (float) Math.cos(a);
            float y = r * (float) Math.sin(a) * tilt;
            float sx = cx + R * (x * cr - y * sr);
            float sy = cy + R * (x * sr + y * cr);
            // Particles more than 2 px off screen are skipped.
            if (sx < -2 || sy < -2 || sx > W + 2 || sy > H + 2) continue;
            float back = y < 0 ? 0.72f : 1f; // far half dimmer: depth cue
            // Each particle flickers within ±15% of its brightness, with the phase offset by its
            // index.
            int al = Math.round(255 * gB[i] * back * (0.85f + 0.15f * (float) Math.sin(t * 1.3f + i)));
            int s = gS[i] * px1;
            int ix = Math.round(sx), iy = Math.round(sy);
            // Every seventh particle is pure white, and the rest are a cool grey.
            g.fill(ix, iy, ix + s, iy + s, argb(al, i % 7 == 0 ? 0xFFFFFF : 0xDCDFE6));
        }

        // hot core
        int coreR = Math.round(R * 0.16f);
        g.blit(RenderPipelines.GUI_TEXTURED, GLOW, Math.round(cx - coreR), Math.round(cy - coreR * 0.7f),
            0, 0, coreR * 2, Math.round(coreR * 1.4f), GS, GS, GS, GS, 0xCCFFFFFF);

        drawStars(g, W, H, t, 1);
        drawStars(g, W, H, t, 2); // nearest layer in front
        drawShootingStar(g, W, H, t);

        // vignette darkens the edges
        g.blit(RenderPipelines.GUI_TEXTURED, VIGNETTE, 0, 0, 0, 0, W, H, GS, GS, GS, GS, 0xFFFFFFFF);
        pose.popMatrix();
    }

    /**
     * Every call loops over all SN stars and keeps only those in the requested layer.
     */
    private static void drawStars(GuiGraphicsExtractor g, int W, int H, float t, int layer) {
        float drift = layer == 0 ? 0.0016f : layer == 1 ? 0.0034f : 0.0065f; // horizontal drift per second (wraps)
        float par = layer == 0 ? 0.006f : layer == 1 ? 0.016f : 0.034f;      // parallax shift
        for (int i = 0; i < SN; i++) {
            if (sL[i] != layer) continue;
            float x = sX[i] - t * drift;
            // Subtracting the floor wraps x into 0..1, so stars that drift off the left edge
            // reappear on the right.
            x -= (float) Math.floor(x);
            int ix = Math.round(x * W - px * W * par);
            int iy = Math.round(sY[i] * H - py * H * par);
            // The twinkle factor ranges 0.55..1, with a rate of 1.1 to 2.58 rad/s chosen by i % 5.
            float tw = 0.55f + 0.45f * (float) Math.sin(t * (1.1f + (i % 5) * 0.37f) + sP[i]);
            int base = layer == 0 ? 110 : layer == 1 ? 175 : 235;
            int s = (layer == 2 ? 2 : 1) * px1;
            g.fill(ix, iy, ix + s, iy + s, argb(Math.round(base * tw), 0xF4F5F8));
            if (layer == 2 && tw > 0.9f) { // twinkle spikes, one s-wide arm each way
                // As tw goes from 0.9 to 1.0, the spike alpha rises from 0 to 90.
                int c = argb(Math.round(90 * (tw - 0.9f) * 10), 0xF4F5F8);
                g.fill(ix - s, iy, ix, iy + s, c);
                g.fill(ix + s, iy, ix + 2 * s, iy + s, c);
                g.fill(ix, iy - s, ix + s, iy, c);
                g.fill(ix, iy + s, ix + s, iy + 2 * s, c);
            }
        }
    }

    private static void drawShootingStar(GuiGraphicsExtractor g, int W, int H, float t) {
        // Once the current star's 0.9 s life is over, the next start is scheduled 4..11 s later
        // with a new start point and a heading of 150..175°, which is leftward and downward on
        // screen; nothing is drawn on that frame.
        float life = 0.9f, age = t - shootAt;
        if (age > life) {
            shootAt = t + 4 + RND.nextFloat() * 7;
            shootX = 0.25f + RND.nextFloat() * 0.75f;
            shootY = RND.nextFloat() * 0.35f;
            shootDir = (float) Math.toRadians(150 + RND.nextFloat() * 25);
            return;
        }
        // Before the scheduled start, age is negative and nothing is drawn.
        if (age < 0) return;
        float p = age / life;
        float len = Math.min(W, H) * 0.32f;
        float dx = (float) Math.cos(shootDir), dy = (float) Math.sin(shootDir);
        // Over its life the head travels 1.6 × len from its start point.
        float hx = shootX * W + dx * len * 1.6f * p;
        float hy = shootY * H + dy * len * 1.6f * p;
        // The star fades in over the first 15% of its life and fades out from 55% to 100%.
        float fade = p < 0.15f ? p / 0.15f : 1 - smooth(0.55f, 1, p);
        // The trail is half of len long. For a 1920×1080 buffer, len is 345.6, so the trail is
        // 172.8 px and uses 115 samples.
        int steps = Math.max(24, Math.round(len * 0.5f / 1.5f));
        for (int i = 0; i < steps; i++) { // trail samples, at most about 1.5 px apart
            float f = (float) i / steps;
            int x = Math.round(hx - dx * len * 0.5f * f);
            int y = Math.round(hy - dy * len * 0.5f * f);
            // The first four samples are 2 px wide to form a brighter head.
            int s = i < 4 ? 2 : 1;
            // Alpha falls quadratically from the head to the tail end of the trail.
            g.fill(x, y, x + s, y + s, argb(Math.round(240 * fade * (1 - f) * (1 - f)), 0xFFFFFF));
        }
    }
}
