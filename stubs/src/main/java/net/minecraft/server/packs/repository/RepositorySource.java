// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Something that finds packs. */
@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> output);
}
