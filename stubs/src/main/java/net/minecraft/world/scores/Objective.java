// Stand-in for the game: only what the mod calls.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Objective {
    private final String name;
    private Component displayName;
    private NumberFormat numberFormat;

    public Objective(String name, Component displayName, NumberFormat numberFormat) {
        this.name = name;
        this.displayName = displayName;
        this.numberFormat = numberFormat;
    }

    public String getName() { return name; }

    public Component getDisplayName() { return displayName; }

    public void setDisplayName(Component c) { this.displayName = c; }

    public NumberFormat numberFormat() { return numberFormat; }

    public void setNumberFormat(NumberFormat f) { this.numberFormat = f; }

    public NumberFormat numberFormatOrDefault(NumberFormat fallback) {
        return numberFormat != null ? numberFormat : fallback;
    }
}
