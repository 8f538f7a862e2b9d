// Stand-in for the game: only what the mod calls.
package net.minecraft.core.particles;

/** A particle kind that needs no settings, so the type is its own options. */
public class SimpleParticleType implements ParticleOptions {
    private final String name;

    public SimpleParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "minecraft:" + name; }
}
