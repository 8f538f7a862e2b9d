// Stand-in for the game: only what the mod calls.
package net.minecraft.stats;

/** One statistic: a stat type applied to a value (an item, a block, an entity type, a custom id). */
public class Stat<T> {
    private final T value;

    /**
     * The stat type is dropped here, unlike the game's Stat, which keeps it.
     */
    public Stat(StatType<T> type, T value) {
        this.value = value;
    }

    public T getValue() { return value; }
}
