// Stand-in for the game: only what the mod calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Supplier;

/** The outcome of a codec: a value, or an error message. */
public final class DataResult<R> {
    private final R value;

    /**
     * Drops the message, which the library keeps for errors.
     */
    private DataResult(R value, Supplier<String> message) {
        this.value = value;
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    /** The value, empty on error. */
    public Optional<R> result() {
        return Optional.ofNullable(value);
    }
}
