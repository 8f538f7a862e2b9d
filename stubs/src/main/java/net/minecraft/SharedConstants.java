// Stand-in for the game: only what the mod calls.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public class SharedConstants {
    /**
     * A fixed version here; the game reports that of its running build.
     */
    private static final WorldVersion CURRENT = () -> new DataVersion(4671, "main");

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
