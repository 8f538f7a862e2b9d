// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL, HIDDEN;
}
