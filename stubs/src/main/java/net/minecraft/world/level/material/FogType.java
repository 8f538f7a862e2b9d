// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.material;

public enum FogType {
    /**
     * Only NONE here.
     */
    NONE
}
