// Stand-in for the game: only what the mod calls.
package net.minecraft.server.level.progress;

public class LevelLoadListener {
    public enum Stage {
    }
}
