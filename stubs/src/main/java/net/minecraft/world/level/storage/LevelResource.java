// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.storage;

/** A path inside a world's save folder. */
public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
