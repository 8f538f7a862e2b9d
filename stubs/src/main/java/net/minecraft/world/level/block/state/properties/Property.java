// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property with a fixed, ordered list of values. */
public abstract class Property<T extends Comparable<T>> {
    /**
     * Properties compare by identity here; the game compares them by name and values.
     */
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public abstract List<T> getPossibleValues();

    /**
     * The value as written in block-state strings. Takes any Comparable so that a value read
     * through a wildcard property can be named by that same property.
     */
    @SuppressWarnings("unchecked")
    public String getName(Comparable<?> value) { return valueName((T) value); }

    protected abstract String valueName(T value);

    @Override
    public String toString() { return name; }
}
