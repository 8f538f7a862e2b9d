// Stand-in for the game: only what the mod calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** An id ↔ value map. */
public interface Registry<T> extends Iterable<T> {
    /** The id of a registered value, null if it is not registered. */
    Identifier getKey(T value);

    /** The value under the id, null if none. */
    T getValue(Identifier id);

    boolean containsKey(Identifier id);

    Holder.Reference<T> getOrThrow(ResourceKey<T> key);

    /** Adds the value under the id and returns it. */
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
