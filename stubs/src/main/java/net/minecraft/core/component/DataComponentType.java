// Stand-in for the game: only what the mod calls.
package net.minecraft.core.component;

/** The key of one kind of data an item stack can carry; T is the type of the value. */
public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
