// Stand-in for the game: only what the mod calls.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry kept in insertion order. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public synchronized Holder.Reference<T> register(Identifier id, T value) {
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        // A second value under the same id quietly replaces the first here, whereas the game's
        // registry refuses duplicate ids and values and any registration once it is frozen.
        Holder.Reference<T> old = byId.put(id, ref);
        if (old != null) byValue.remove(old.value());
        byValue.put(value, ref);
        return ref;
    }

    @Override
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override
    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? null : ref.value();
    }

    @Override
    public synchronized boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized Holder.Reference<T> getOrThrow(ResourceKey<T> k) {
        Holder.Reference<T> ref = byId.get(k.identifier());
        if (ref == null) throw new IllegalStateException("Missing key in " + key + ": " + k);
        return ref;
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).toList().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
