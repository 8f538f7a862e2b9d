// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        /** The top block that is not air. */
        WORLD_SURFACE,
        /** The top block with a collision shape (leaves are not modelled, so they never count). */
        MOTION_BLOCKING_NO_LEAVES
    }
}
