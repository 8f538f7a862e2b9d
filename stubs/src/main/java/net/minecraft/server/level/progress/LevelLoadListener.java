// Stand-in for the game: only what the mod calls.
package net.minecraft.server.level.progress;

/** Receives the progress of the stages of loading a level. */
public interface LevelLoadListener {
    void start(Stage stage, int total);

    void update(Stage stage, int done, int total);

    enum Stage {
        START_SERVER, PREPARE_GLOBAL_SPAWN, LOAD_INITIAL_CHUNKS, LOAD_PLAYER_CHUNKS;
    }
}
