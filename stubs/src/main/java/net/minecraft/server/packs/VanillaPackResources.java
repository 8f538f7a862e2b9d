// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.packs.resources.IoSupplier;

/** The game's own files: the assets/ and data/ folders found under the given roots. */
public class VanillaPackResources implements PackResources {
    private final List<Path> roots;
    private final List<Closeable> toClose;

    public VanillaPackResources(List<Path> roots, List<Closeable> toClose) {
        this.roots = roots;
        this.toClose = toClose;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        for (Path root : roots) {
            Path p = root;
            for (String part : path) p = p.resolve(part);
            if (Files.isRegularFile(p)) {
                Path found = p;
                return () -> Files.newInputStream(found);
            }
        }
        return null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        for (Path root : roots) {
            PathPackResources.listFiles(root.resolve(type.getDirectory()).resolve(namespace), namespace, path, output);
        }
    }

    @Override
    public String packId() {
        return "vanilla";
    }

    @Override
    public void close() {
        for (Closeable c : toClose) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
