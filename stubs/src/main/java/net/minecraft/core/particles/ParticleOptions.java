// Stand-in for the game: only what the mod calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
