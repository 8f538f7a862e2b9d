// Stand-in for the game: only what the mod calls.
package net.minecraft.world.phys;

public class HitResult {
    public enum Type {
    }
}
