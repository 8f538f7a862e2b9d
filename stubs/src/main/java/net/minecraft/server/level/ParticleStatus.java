// Stand-in for the game: only what the mod calls.
package net.minecraft.server.level;

public enum ParticleStatus {
    /**
     * Lacks the game's DECREASED value.
     */
    ALL, MINIMAL;
}
