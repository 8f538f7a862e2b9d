// Stand-in for the game: only what the mod calls.
package net.minecraft.core.particles;

/** Coloured dust: an RGB colour and a size. */
public class DustParticleOptions implements ParticleOptions {
    private final int color;
    private final float scale;

    public DustParticleOptions(int color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    public int getColor() { return color; }

    public float getScale() { return scale; }
}
