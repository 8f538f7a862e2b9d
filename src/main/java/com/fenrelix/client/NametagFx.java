/*
 * Computes how each glyph of an animated name is coloured, faded, moved, scaled, sheared or
 * hidden, as pure functions of glyph index, glyph count, clock and two percentages. Every effect
 * first turns the clock into effect seconds with t and scales its strength with k. It then uses
 * sine waves whose phase shifts with i, so motion travels along the name, or hash for jitter that
 * holds steady within a time step. Each accessor returns a neutral value (colour c1, alpha 1,
 * offset 0, scale 1) for effects it does not handle, so a drawer can call all of them for any
 * effect.
 */
package com.fenrelix.client;

/** The math of the name effects. Every value is per glyph: {@code i} is the glyph's index among the
 *  {@code n} animated glyphs and {@code ms} the wall clock, so all callers (nametags, chat, tab
 *  list, the picker's previews) show the same frame. {@code speed} and {@code amount} are
 *  percentages of the effect's base speed and strength. The ids are {@link OutStyle#NAME_FX}. */
public final class NametagFx {
    private NametagFx() {}

    /**
     * LABELS is indexed like the constants below and like OutStyle.NAME_FX, so all three must keep
     * the same order.
     */
    private static final String[] LABELS = {
            "Plain", "Wave", "Rainbow", "Gradient", "Typewriter", "Bounce", "Pulse", "Shake", "Pop",
            "Sway", "Glitch", "Shimmer", "Stretch", "Chroma", "Outline", "Glow", "Fade"};

    static final int NONE = 0, WAVE = 1, RAINBOW = 2, GRADIENT = 3, TYPEWRITER = 4, BOUNCE = 5,
            PULSE = 6, SHAKE = 7, POP = 8, SWAY = 9, GLITCH = 10, SHIMMER = 11, STRETCH = 12,
            CHROMA = 13, OUTLINE = 14, GLOW = 15, FADE = 16;

    /** The index of an effect name; unknown names and null are the plain name. */
    public static int id(String name) {
        if (name == null) return NONE;
        // Starts at 1 because 0 is the fallback anyway; the match is exact and case-sensitive.
        for (int i = 1; i < OutStyle.NAME_FX.length; i++) if (OutStyle.NAME_FX[i].equals(name)) return i;
        return NONE;
    }

    public static String label(int fx) {
        // Out-of-range ids show as Plain.
        return fx >= 0 && fx < LABELS.length ? LABELS[fx] : LABELS[NONE];
    }

    /** Seconds of effect time. */
    private static float t(long ms, int speed) {
        // Taken modulo a day of effect time first, so the float keeps its precision.
        return (float) ((ms * (double) speed / 100.0) % 86_400_000L) / 1000f;
    }

    /**
     * An amount of 60 gives a factor of 1, 120 gives 2, and 0 turns the effect's strength off.
     */
    private static float k(int amount) { return amount / 60f; }

    /** A steady pseudo-random value in [0, 1) for a glyph and a time step. */
    private static float hash(int i, long step) {
        // Mixes index and step into 64 bits, keeps the top 24 bits and divides by 2^24. The result
        // is in [0, 1) and always the same for the same i and step.
        long h = (i * 0x9E3779B97F4A7C15L) ^ (step * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 29; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 32;
        return (h >>> 40) / (float) (1L << 24);
    }

    /** Where the shimmer's bright peak is, in glyphs; it sweeps past both ends. */
    private static float shimmerPeak(int n, long ms, int speed) {
        // At speed 100 one sweep takes 1 / 0.6, about 1.67 s.
        float cycle = (t(ms, speed) * 0.6f) % 1f;
        // For n = 10 the peak runs from -3 to 13, so it starts and ends three glyphs past either
        // end and no glyph is lit as it wraps.
        return cycle * (n + 6) - 3;
    }

    public static boolean visible(int fx, int i, int n, long ms, int speed, int amount) {
        if (fx == TYPEWRITER) {
            // Types one glyph every 110 ms, holds the whole name for 8 steps, then starts over.
            int step = (int) (t(ms, speed) * 1000 / 110) % (n + 8);
            return i < step;
        }
        // Twelve times a second each glyph is hidden with chance 0.06 times k, so at amount 60
        // about 6 % of glyphs blink out at any moment.
        if (fx == GLITCH) return hash(i, (long) (t(ms, speed) * 12)) >= 0.06f * k(amount);
        return true;
    }

    public static int color(int fx, int i, int n, long ms, int c1, int c2, int speed, int amount) {
        float t = t(ms, speed);
        return switch (fx) {
            // The hue turns a quarter of the wheel per second and is spread by i / n, so the whole
            // spectrum spans the name once.
            case RAINBOW -> 0xFF000000 | hsv(((t * 0.25f) + i / (float) Math.max(1, n)) % 1f, 0.65f, 1f);
            case GRADIENT -> mix(c1, c2, 0.5f + 0.5f * (float) Math.sin(t * 2f - i * 0.6f));
            case PULSE -> mix(c1, c2, 0.5f + 0.5f * (float) Math.sin(t * 3f));
            case SHIMMER -> mix(c2, 0xFFFFFFFF, shimmerGlow(i, n, ms, speed, amount));
            // The +7 salt differs from the hiding and shifting hashes (+0, +3, +5), so colour
            // flips do not always coincide with those.
            case GLITCH -> hash(i, (long) (t * 12) + 7) < 0.1f * k(amount) ? c2 : c1;
            default -> c1;
        };
    }

    /** The colour a chat line keeps before {@link NametagFxDraw#live} animates it. */
    public static int chatColor(int fx, int i, int n, int c1, int c2) {
        // For Rainbow this equals color at time zero. Gradient and Shimmer instead spread evenly
        // from c1 at i = 0 to c2 at i = n - 1.
        return switch (fx) {
            case RAINBOW -> 0xFF000000 | hsv(i / (float) Math.max(1, n), 0.65f, 1f);
            case GRADIENT, SHIMMER -> mix(c1, c2, n <= 1 ? 0f : i / (float) (n - 1));
            default -> c1;
        };
    }

    public static float alpha(int fx, int i, int n, long ms, int speed, int amount) {
        float t = t(ms, speed);
        return switch (fx) {
            // Pulse dims all glyphs together, down to 0.55 at amount 60. Fade dips to 0.2 at
            // amount 60 and would go below 0 for amounts above 75, which clamp01 stops.
            case PULSE -> 1f - 0.45f * k(amount) * (0.5f + 0.5f * (float) Math.sin(t * 3f));
            case FADE -> clamp01(1f - 0.8f * k(amount) * (0.5f + 0.5f * (float) Math.sin(t * 3f - i * 0.5f)));
            default -> 1f;
        };
    }

    public static float dx(int fx, int i, int n, long ms, int speed, int amount) {
        float t = t(ms, speed);
        return switch (fx) {
            // Shake draws x and y from separate hashes (i and i + 101) 20 times a second, each
            // within plus or minus 0.6 px at amount 60.
            case SHAKE -> (hash(i, (long) (t * 20)) - 0.5f) * 1.2f * k(amount);
            // A glitch shift is up to 2 px either way and is not scaled by amount; amount only
            // changes how often it happens.
            case GLITCH -> hash(i, (long) (t * 12) + 3) < 0.08f * k(amount) ? (hash(i, (long) (t * 12) + 5) - 0.5f) * 4f : 0f;
            default -> 0f;
        };
    }

    public static float dy(int fx, int i, int n, long ms, int speed, int amount) {
        float t = t(ms, speed);
        return switch (fx) {
            // Wave swings 1.5 px each way, while Bounce uses abs and a minus sign so glyphs move
            // only toward negative y, up to 2.5 px.
            case WAVE -> (float) Math.sin(t * 4f - i * 0.6f) * 1.5f * k(amount);
            case BOUNCE -> -Math.abs((float) Math.sin(t * 4f - i * 0.5f)) * 2.5f * k(amount);
            case SHAKE -> (hash(i + 101, (long) (t * 20)) - 0.5f) * 1.2f * k(amount);
            default -> 0f;
        };
    }

    public static float scale(int fx, int i, int n, long ms, int speed, int amount) {
        if (fx != POP) return 1f;
        // Only the positive half of the sine grows a glyph, so it stays at 1 for half of each
        // cycle and peaks at 1.3 at amount 60.
        return 1f + 0.3f * k(amount) * Math.max(0f, (float) Math.sin(t(ms, speed) * 4f - i * 0.7f));
    }

    /** The vertical stretch on top of {@link #scale}. */
    public static float scaleY(int fx, int i, int n, long ms, int speed, int amount) {
        if (fx != STRETCH) return 1f;
        // At amount 60 the height swings between 0.7 and 1.3 times normal.
        return 1f + 0.3f * k(amount) * (float) Math.sin(t(ms, speed) * 3f - i * 0.5f);
    }

    /** Sideways shear: x moves by skew times the height above the pivot. */
    public static float skew(int fx, int i, int n, long ms, int speed, int amount) {
        if (fx != SWAY) return 0f;
        // At amount 60 the shear swings between -0.25 and 0.25, with later glyphs lagging by 0.3
        // rad each.
        return 0.25f * k(amount) * (float) Math.sin(t(ms, speed) * 2.5f - i * 0.3f);
    }

    /** The glyph's pivot for scale and skew: the baseline for effects that grow off the ground,
     *  else the middle of the 9 px line. */
    public static float pivotY(int fx) {
        return fx == STRETCH || fx == SWAY ? 7f : 4f;
    }

    public static float chromaOffset(long ms, int speed, int amount) {
        // At amount 60 the offset swings between 0.4 and 1 px, twice per pi seconds of effect
        // time.
        return (0.4f + 0.6f * Math.abs((float) Math.sin(t(ms, speed) * 2f))) * k(amount);
    }

    public static float chromaOffsetY(long ms, int speed, int amount) {
        return 0.3f * k(amount) * (float) Math.sin(t(ms, speed) * 3f);
    }

    /** The pulsing strength of the glow halo. */
    public static float glowAlpha(long ms, int speed, int amount) {
        // Ignores amount and swings between 0.3 and 1.
        return 0.3f + 0.7f * (0.5f + 0.5f * (float) Math.sin(t(ms, speed) * 3f));
    }

    /** How close this glyph is to the shimmer's peak: 1 under it, 0 two glyphs away and more. */
    public static float shimmerGlow(int i, int n, long ms, int speed, int amount) {
        float d = Math.abs(i - shimmerPeak(n, ms, speed));
        // The factor is capped at 1, so amounts above 60 do not brighten the peak further.
        return clamp01(1f - d / 2f) * Math.min(1f, k(amount));
    }

    /** The colour with its alpha set to {@code a} (0..1). */
    public static int withAlpha(int color, float a) {
        // Replaces only the alpha byte; a = 0.5 gives round(127.5) = 128, which is 0x80.
        return (Math.round(clamp01(a) * 255f) << 24) | (color & 0xFFFFFF);
    }

    private static float clamp01(float v) { return v < 0f ? 0f : Math.min(1f, v); }

    private static int mix(int a, int b, float f) {
        f = clamp01(f);
        int r = 0;
        // Blends each of the four bytes, alpha included, on its own; f = 0.5 between 0xFF000000
        // and 0xFFFFFFFF gives 0xFF808080.
        for (int s = 0; s < 32; s += 8) {
            int x = (a >>> s) & 0xFF, y = (b >>> s) & 0xFF;
            r |= Math.round(x + (y - x) * f) << s;
        }
        return r;
    }

    private static int hsv(float h, float s, float v) {
        // The mask drops the alpha byte that HSBtoRGB sets, so callers add their own.
        return java.awt.Color.HSBtoRGB(h, s, v) & 0xFFFFFF;
    }
}
