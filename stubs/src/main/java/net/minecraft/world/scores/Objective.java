// Stand-in for the game: only what the mod calls.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Objective {
    private Component displayName;
    private NumberFormat numberFormat;

    /**
     * The name is dropped; Minecraft's Objective keeps it for getName().
     */
    public Objective(String name, Component displayName, NumberFormat numberFormat) {
        this.displayName = displayName;
        this.numberFormat = numberFormat;
    }

    public Component getDisplayName() { return displayName; }

    public NumberFormat numberFormatOrDefault(NumberFormat fallback) {
        return numberFormat != null ? numberFormat : fallback;
    }
}
