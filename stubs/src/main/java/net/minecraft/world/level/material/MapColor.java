// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.material;

public class MapColor {
    public static class Brightness {
    }
}
