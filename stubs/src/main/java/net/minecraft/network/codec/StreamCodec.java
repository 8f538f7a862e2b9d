// Stand-in for the game: only what the mod calls.
package net.minecraft.network.codec;

import java.util.function.Function;

/** Reads a V from a buffer B and writes it back. */
public interface StreamCodec<B, V> {
    /** The same wire form, seen as another type. */
    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        // Gives a codec that ignores both functions, unlike the game, whose mapped codec converts
        // values each way.
        return new StreamCodec<>() {};
    }
}
