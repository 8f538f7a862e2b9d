// Stand-in for the game: only what the mod calls.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

/** The version of the game's data. */
@FunctionalInterface
public interface WorldVersion {
    DataVersion dataVersion();
}
