// Stand-in for the game: only what the mod calls.
package com.mojang.serialization;

/** A serialized format (e.g. JSON) that codecs read; T is its element type. */
public interface DynamicOps<T> {
}
