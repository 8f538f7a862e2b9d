// Stand-in for the game: only what the mod calls.
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A reference to a value, with its registry key and tags when it is registered. */
public interface Holder<T> {
    T value();

    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    default Stream<TagKey<T>> tags() {
        return Stream.empty();
    }

    /** "namespace:path" of a registered value, "[unregistered]" otherwise. */
    default String getRegisteredName() {
        return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** An unregistered value. */
    record Direct<T>(T value) implements Holder<T> {
    }

    /** A registered value: key, value and the tags bound to it. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private Collection<TagKey<T>> tags = Set.of();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        /** The collection is kept as given (a live set stays live). */
        public void bindTags(Collection<TagKey<T>> tags) {
            this.tags = tags;
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        /**
         * Always true here, whereas the game's reference reports whether its data components have
         * been bound yet.
         */
        public boolean areComponentsBound() {
            return true;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
