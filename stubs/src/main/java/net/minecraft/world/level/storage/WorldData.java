// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.storage;

/** The saved settings of a world. */
public class WorldData {
    private final String levelName;

    public WorldData(String levelName) {
        this.levelName = levelName;
    }

    public String getLevelName() { return levelName; }
}
