// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs.resources;

/** A running resource reload. */
@FunctionalInterface
public interface ReloadInstance {
    /** From 0 to 1; 1 when done. */
    float getActualProgress();
}
