// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

public enum CloudStatus {
    OFF,
    /**
     * The game's FAST value is missing here.
     */
    FANCY
}
