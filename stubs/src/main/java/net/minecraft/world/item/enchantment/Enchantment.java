// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

/** An enchantment: its display name and the highest level it comes in. */
public record Enchantment(Component description, int maxLevel) {
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    /** The name with its level, e.g. "Sharpness V"; the level is left out for one-level enchantments. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        Enchantment e = enchantment.value();
        String name = e.description().getString();
        if (level == 1 && e.maxLevel() == 1) return Component.literal(name);
        // The game instead translates enchantment.level keys and colours the name, red for curses.
        String lv = level >= 1 && level <= ROMAN.length ? ROMAN[level - 1] : String.valueOf(level);
        return Component.literal(name + " " + lv);
    }
}
