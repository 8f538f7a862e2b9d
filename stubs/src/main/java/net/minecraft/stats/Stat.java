// Stand-in for the game: only what the mod calls.
package net.minecraft.stats;

/** One statistic: a stat type applied to a value (an item, a block, an entity type, a custom id). */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() { return type; }

    public T getValue() { return value; }
}
