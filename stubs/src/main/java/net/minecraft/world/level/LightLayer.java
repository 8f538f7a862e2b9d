// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
