// Stand-in for the Fabric loader: only what the mod calls.
package net.fabricmc.loader.api;

import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();

    /** The mod whose jar this mod is nested in, if any. */
    Optional<ModContainer> getContainingMod();
}
