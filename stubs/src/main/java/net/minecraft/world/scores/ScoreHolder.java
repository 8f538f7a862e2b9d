// Stand-in for the game: only what the mod calls.
package net.minecraft.world.scores;

/** Anything that can hold scores: players and other entities, or a plain name. */
public interface ScoreHolder {
    String getScoreboardName();
}
