// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level;

public class ClipContext {
    public enum Block {
    }
    public enum Fluid {
    }
}
