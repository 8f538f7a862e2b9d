// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, SLEEPING;
}
