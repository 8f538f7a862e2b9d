// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack read from a folder (or the root of an opened zip file). */
public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;
    private final Closeable onClose;

    public PathPackResources(PackLocationInfo location, Path root, Closeable onClose) {
        this.location = location;
        this.root = root;
        this.onClose = onClose;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        Path p = root;
        for (String part : path) p = p.resolve(part);
        return supplier(p);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        listFiles(root.resolve(type.getDirectory()).resolve(namespace), namespace, path, output);
    }

    /** Lists the files below base/path as ids in the namespace; names that make no valid id are skipped. */
    static void listFiles(Path base, String namespace, String path, ResourceOutput output) {
        Path dir = base.resolve(path);
        if (!Files.isDirectory(dir)) return;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException e) {
            return;
        }
        for (Path f : files) {
            StringBuilder rel = new StringBuilder();
            for (Path part : base.relativize(f)) {
                if (rel.length() > 0) rel.append('/');
                rel.append(part.toString());
            }
            Identifier id = Identifier.tryParse(namespace + ":" + rel);
            if (id != null) output.accept(id, () -> Files.newInputStream(f));
        }
    }

    private static IoSupplier<InputStream> supplier(Path p) {
        return Files.isRegularFile(p) ? () -> Files.newInputStream(p) : null;
    }

    @Override
    public String packId() {
        return location.id();
    }

    @Override
    public void close() {
        // Closes the zip file system here; in the game this class closes nothing, and zip packs
        // are read by a separate class.
        if (onClose == null) return;
        try {
            onClose.close();
        } catch (IOException ignored) {
        }
    }
}
