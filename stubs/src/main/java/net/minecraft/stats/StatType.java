// Stand-in for the game: only what the mod calls.
package net.minecraft.stats;

/** A kind of statistic (mined, crafted, used, killed...) over values of type T. */
public class StatType<T> {
    private final String name;

    public StatType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
