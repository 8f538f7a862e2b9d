// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.Set;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.core.Holder;

/** The enchantments on a stack with their levels, in the order they were added. Immutable. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) {
        this.enchantments = enchantments;
    }

    /** A copy with the enchantment set to the level (a level of 0 or less removes it). */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Object2IntLinkedOpenHashMap<Holder<Enchantment>> m = new Object2IntLinkedOpenHashMap<>(enchantments);
        // Levels above 255 are stored as given; the game's builder caps them at 255.
        if (level <= 0) m.removeInt(enchantment);
        else m.put(enchantment, level);
        return m.isEmpty() ? EMPTY : new ItemEnchantments(m);
    }

    public Set<Holder<Enchantment>> keySet() {
        return Collections.unmodifiableSet(enchantments.keySet());
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Collections.<Object2IntMap.Entry<Holder<Enchantment>>>unmodifiableSet(enchantments.object2IntEntrySet());
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && enchantments.equals(e.enchantments);
    }

    @Override
    public int hashCode() {
        return enchantments.hashCode();
    }
}
