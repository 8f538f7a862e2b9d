// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

import java.util.Objects;

/** One game option: its caption key and current value. */
public class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = Objects.requireNonNull(initialValue);
    }

    public String getCaption() { return caption; }

    public T get() { return value; }

    /**
     * Stores any non-null value as given, while the game checks the value is allowed and runs its
     * update callback when it changes.
     */
    public void set(T value) { this.value = Objects.requireNonNull(value); }

    @Override
    public String toString() { return caption + ":" + value; }
}
