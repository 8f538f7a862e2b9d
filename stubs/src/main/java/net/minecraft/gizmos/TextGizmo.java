// Stand-in for the game: only what the mod calls.
package net.minecraft.gizmos;

/** Text drawn in the world. */
public class TextGizmo {
    /** Color, scale and alignment of the text. */
    public record Style(int color, float scale, boolean centered) {
        public static Style forColorAndCentered(int color) {
            return new Style(color, 1.0F, true);
        }

        public Style withScale(float scale) {
            return new Style(color, scale, centered);
        }
    }
}
