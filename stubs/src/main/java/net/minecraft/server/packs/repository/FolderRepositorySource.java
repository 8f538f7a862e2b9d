// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.world.level.validation.DirectoryValidator;

/** The packs in one folder: sub folders and .zip files, each id "file/NAME". */
public class FolderRepositorySource implements RepositorySource {
    private static final PackSelectionConfig DISCOVERED_PACK_SELECTION_CONFIG =
            new PackSelectionConfig(false, Pack.Position.TOP, false);

    private final Path folder;
    private final PackType packType;
    private final PackSource packSource;
    private final DirectoryValidator validator;

    public FolderRepositorySource(Path folder, PackType packType, PackSource packSource, DirectoryValidator validator) {
        this.folder = folder;
        this.packType = packType;
        this.packSource = packSource;
        this.validator = validator;
    }

    @Override
    public void loadPacks(Consumer<Pack> output) {
        try {
            Files.createDirectories(folder);
            discoverPacks(folder, validator, (path, resources) -> {
                PackLocationInfo info = new PackLocationInfo("file/" + path.getFileName(),
                        Component.literal(path.getFileName().toString()), packSource, Optional.empty());
                Pack pack = Pack.readMetaAndCreate(info, resources, packType, DISCOVERED_PACK_SELECTION_CONFIG);
                if (pack != null) output.accept(pack);
            });
        } catch (IOException e) {
            // an unreadable pack folder adds no packs
        }
    }

    /** Hands every sub folder and .zip file of the folder, in name order, with a way to open it. */
    public static void discoverPacks(Path folder, DirectoryValidator validator,
                                     BiConsumer<Path, Pack.ResourcesSupplier> output) throws IOException {
        // The validator goes unused here; the game uses it to check symbolic links and skips any
        // pack it rejects.
        List<Path> entries = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(folder)) {
            ds.forEach(entries::add);
        }
        entries.sort(null);
        for (Path p : entries) {
            if (Files.isDirectory(p)) {
                output.accept(p, location -> new PathPackResources(location, p, null));
            } else if (Files.isRegularFile(p) && p.getFileName().toString().endsWith(".zip")) {
                output.accept(p, location -> {
                    try {
                        FileSystem fs = FileSystems.newFileSystem(p);
                        return new PathPackResources(location, fs.getPath("/"), fs);
                    } catch (IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                });
            }
        }
    }
}
