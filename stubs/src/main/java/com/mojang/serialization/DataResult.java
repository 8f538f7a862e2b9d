// Stand-in for the game: only what the mod calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Supplier;

/** The outcome of a codec: a value, or an error message. */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    /** The value, empty on error. */
    public Optional<R> result() {
        return Optional.ofNullable(value);
    }

    /** The error message, empty on success. */
    public Optional<String> error() {
        return message == null ? Optional.empty() : Optional.of(message.get());
    }
}
