// Stand-in for the game: only what the mod calls.
package net.minecraft.core.particles;

/**
 * Plain objects, not registered as the game's particle types are.
 */
public final class ParticleTypes {
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType("small_flame");
    public static final SimpleParticleType NOTE = new SimpleParticleType("note");
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");

    private ParticleTypes() {}
}
