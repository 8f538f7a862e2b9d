// Stand-in for the game: only what the mod calls.
package com.mojang.serialization;

/** Reads values of type A from a serialized form (JSON and the like). */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
