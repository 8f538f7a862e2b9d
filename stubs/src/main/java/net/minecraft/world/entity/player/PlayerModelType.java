// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.player;

/** The arm width of a player skin. */
public enum PlayerModelType {
    SLIM, WIDE;
}
