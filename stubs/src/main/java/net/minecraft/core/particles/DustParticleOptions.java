// Stand-in for the game: only what the mod calls.
package net.minecraft.core.particles;

/** Coloured dust: an RGB colour and a size. */
public class DustParticleOptions implements ParticleOptions {
    /**
     * The colour and scale are dropped here, whereas the game keeps both to draw the particle.
     */
    public DustParticleOptions(int color, float scale) {
    }
}
