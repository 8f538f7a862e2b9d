// Stand-in for the game: only what the mod calls.
package net.minecraft.util;

/** Packed light: block light in bits 4-7, sky light in bits 20-23. */
public class LightCoordsUtil {
    private static int block(int coords) {
        return coords >>> 4 & 0xF;
    }

    private static int sky(int coords) {
        return coords >>> 20 & 0xF;
    }

    private static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    /** The light raised to at least the given block light (glowing things). */
    public static int lightCoordsWithEmission(int coords, int emission) {
        if (emission == 0) return coords;
        return pack(Math.max(block(coords), emission), sky(coords));
    }
}
