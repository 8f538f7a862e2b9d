// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

/** The files of the enabled packs, later packs over earlier ones. */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Every file below assets/&lt;namespace&gt;/&lt;path&gt; whose id ("namespace:path/rest") passes the filter. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);
}
