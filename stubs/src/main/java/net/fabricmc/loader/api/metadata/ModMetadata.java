// Stand-in for the Fabric loader: only what the mod calls.
package net.fabricmc.loader.api.metadata;

import java.util.Collection;
import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    /** "fabric" for mods, "builtin" for the game and loader themselves. */
    String getType();

    String getId();

    Version getVersion();

    String getName();

    String getDescription();

    Collection<Person> getAuthors();

    Collection<Person> getContributors();
}
