// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs.repository;

import java.io.Closeable;
import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.VanillaPackResources;

public class ServerPacksSource {
    /** The game's built-in data: every class path entry (folder or jar) with a data/ or assets/ folder. */
    public static VanillaPackResources createVanillaPackSource() {
        List<Path> roots = new ArrayList<>();
        List<Closeable> open = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path p = Path.of(entry);
            try {
                if (Files.isDirectory(p)) {
                    if (Files.isDirectory(p.resolve("data")) || Files.isDirectory(p.resolve("assets"))) roots.add(p);
                } else if (Files.isRegularFile(p) && entry.endsWith(".jar")) {
                    FileSystem fs = FileSystems.newFileSystem(p);
                    Path root = fs.getPath("/");
                    if (Files.isDirectory(root.resolve("data")) || Files.isDirectory(root.resolve("assets"))) {
                        roots.add(root);
                        open.add(fs);
                    } else {
                        fs.close();
                    }
                }
            } catch (Exception ignored) {
                // an unreadable entry adds nothing
            }
        }
        return new VanillaPackResources(roots, open);
    }
}
