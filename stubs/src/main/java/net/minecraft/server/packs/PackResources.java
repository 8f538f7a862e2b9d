// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.function.BiConsumer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

/** The files of one pack. */
public interface PackResources extends AutoCloseable {
    /** A file at the top of the pack (e.g. "pack.mcmeta"), null if missing. */
    IoSupplier<InputStream> getRootResource(String... path);

    /** Every file below TYPE/namespace/path, with its id (namespace, "path/rest"). */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    String packId();

    @Override
    void close();

    @FunctionalInterface
    interface ResourceOutput extends BiConsumer<Identifier, IoSupplier<InputStream>> {
    }
}
