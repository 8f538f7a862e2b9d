// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.Identifier;

/** The files of the enabled packs, later packs over earlier ones. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);
}
