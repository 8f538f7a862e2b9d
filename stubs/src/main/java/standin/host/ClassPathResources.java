// Stand-in for the Fabric loader: the game's resources are the files of the game and of its mods,
// which here are the files on the class path (the mod's assets; the stand-in game ships none).
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** One pack, "mods", over the class path; the resource manager finds each file in it. */
final class ClassPathResources implements ResourceManager, PackResources {
    private static ClassLoader loader() { return ClassLoader.getSystemClassLoader(); }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        IoSupplier<InputStream> in = getRootResource("assets", id.getNamespace(), id.getPath());
        // Each resource here comes with no metadata: the game's resource manager attaches a file's
        // .mcmeta to it, but nothing here reads one.
        return in == null ? Optional.empty() : Optional.of(new Resource(this, in));
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new LinkedHashMap<>();
        for (String namespace : namespaces()) {
            listResources(PackType.CLIENT_RESOURCES, namespace, path, (id, in) -> {
                // A file ending in .mcmeta is listed here like any other if the filter passes it,
                // while the game's resource manager takes such files as metadata of the others and
                // leaves them out of the listing.
                if (filter.test(id)) found.put(id, new Resource(this, in));
            });
        }
        return found;
    }

    /** The folders under assets/ on the class path. */
    private static Set<String> namespaces() {
        Set<String> out = new TreeSet<>();
        try {
            for (URL url : Collections.list(loader().getResources(PackType.CLIENT_RESOURCES.getDirectory()))) {
                try (Stream<Path> dirs = Files.list(path(url.toURI()))) {
                    dirs.filter(Files::isDirectory).forEach(d -> out.add(d.getFileName().toString().replace("/", "")));
                }
            }
        } catch (IOException | URISyntaxException e) {
            // an unreadable class path entry adds no namespace
        }
        return out;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        URL url = loader().getResource(String.join("/", path));
        return url == null ? null : url::openStream;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        String top = type.getDirectory() + "/" + namespace;
        try {
            for (URL url : Collections.list(loader().getResources(top))) {
                Path base = path(url.toURI());
                Path dir = base.resolve(path);
                if (!Files.isDirectory(dir)) continue;
                List<Path> files;
                try (Stream<Path> walk = Files.walk(dir)) {
                    files = walk.filter(Files::isRegularFile).sorted().toList();
                }
                for (Path f : files) {
                    Identifier id = Identifier.tryParse(namespace + ":" + base.relativize(f).toString().replace('\\', '/'));
                    if (id != null) output.accept(id, () -> Files.newInputStream(f));
                }
            }
        } catch (IOException | URISyntaxException e) {
            // an unreadable class path entry lists nothing
        }
    }

    /** A folder of the class path, or a folder inside one of its jars. */
    static Path path(URI uri) throws IOException {
        if (!"jar".equals(uri.getScheme())) return Path.of(uri);
        try {
            FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException e) {
            // opened by an earlier listing
        }
        return Path.of(uri);
    }

    @Override
    public String packId() { return "mods"; }

    @Override
    public void close() {}
}
