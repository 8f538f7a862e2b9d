// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor WOOL = new MapColor(8, 0xC7C7C7);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);

    public final int col;

    private MapColor(int id, int col) {
        // The id is not kept here, unlike the game.
        this.col = col;
    }

    /** The colour shaded for the given brightness, as opaque ARGB; 0 for NONE. */
    public int calculateARGBColor(Brightness b) {
        if (this == NONE) return 0;
        int m = b.modifier;
        int r = (col >> 16 & 0xFF) * m / 255;
        int g = (col >> 8 & 0xFF) * m / 255;
        int bl = (col & 0xFF) * m / 255;
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }

    public enum Brightness {
        /**
         * The game also has a darker LOWEST level.
         */
        LOW(180), NORMAL(220), HIGH(255);

        public final int modifier;

        Brightness(int modifier) {
            this.modifier = modifier;
        }
    }
}
