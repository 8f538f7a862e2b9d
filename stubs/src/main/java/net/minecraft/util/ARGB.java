// Stand-in for the game: only what the mod calls.
package net.minecraft.util;

/** Packed 0xAARRGGBB colors. */
public class ARGB {
    private static int alpha(int c) {
        return c >>> 24;
    }

    private static int red(int c) {
        return c >> 16 & 0xFF;
    }

    private static int green(int c) {
        return c >> 8 & 0xFF;
    }

    private static int blue(int c) {
        return c & 0xFF;
    }

    private static int color(int a, int r, int g, int b) {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
    }

    /** Blends two colors with t in [0, 1]: the color channels in linear light, alpha straight. */
    public static int srgbLerp(float t, int from, int to) {
        int a = Math.round(alpha(from) + t * (alpha(to) - alpha(from)));
        return color(a, srgbChannel(t, red(from), red(to)), srgbChannel(t, green(from), green(to)),
                srgbChannel(t, blue(from), blue(to)));
    }

    private static int srgbChannel(float t, int a, int b) {
        double la = toLinear(a / 255.0);
        double lb = toLinear(b / 255.0);
        return (int) Math.round(fromLinear(la + t * (lb - la)) * 255.0);
    }

    private static double toLinear(double c) {
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double fromLinear(double c) {
        return c <= 0.0031308 ? c * 12.92 : 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055;
    }
}
