// Stand-in for Fabric API: the mods' built-in packs (ResourceLoader.registerBuiltinPack) as a source of the pack repository.
package standin.host;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;

/**
 * Each registered built-in pack, from the folder resourcepacks/&lt;path&gt; of its mod (here the
 * class path), under its id; listed, not selected.
 */
final class BuiltinPackSource implements RepositorySource {
    private static final PackSelectionConfig SELECTION = new PackSelectionConfig(false, Pack.Position.TOP, false);

    @Override
    public void loadPacks(Consumer<Pack> output) {
        for (ResourceLoader.BuiltinPack p : ResourceLoader.builtinPacks()) {
            URL url = ClassLoader.getSystemClassLoader().getResource("resourcepacks/" + p.id().getPath());
            if (url == null) continue;
            Path root;
            try {
                root = ClassPathResources.path(url.toURI());
            } catch (IOException | URISyntaxException e) {
                continue;
            }
            PackLocationInfo info = new PackLocationInfo(p.id().toString(), p.displayName(), PackSource.DEFAULT, Optional.empty());
            Pack pack = Pack.readMetaAndCreate(info, location -> new PathPackResources(location, root, null),
                    PackType.CLIENT_RESOURCES, SELECTION);
            if (pack != null) output.accept(pack);
        }
    }
}
