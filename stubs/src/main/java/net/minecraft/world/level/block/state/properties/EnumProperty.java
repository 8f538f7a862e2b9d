// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public class EnumProperty<E extends Enum<E>> extends Property<E> {
    private final List<E> values;

    private EnumProperty(String name, List<E> values) {
        super(name);
        this.values = List.copyOf(values);
    }

    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type) {
        return new EnumProperty<>(name, List.of(type.getEnumConstants()));
    }

    @SafeVarargs
    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type, E... values) {
        return new EnumProperty<>(name, List.of(values));
    }

    @Override
    public List<E> getPossibleValues() { return values; }

    /**
     * This stub uses the lowercased constant name, while the game uses each value's serialized
     * name instead.
     */
    @Override
    protected String valueName(E value) { return value.name().toLowerCase(Locale.ROOT); }
}
