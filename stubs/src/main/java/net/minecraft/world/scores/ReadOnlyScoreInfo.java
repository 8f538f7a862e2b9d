// Stand-in for the game: only what the mod calls.
package net.minecraft.world.scores;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.NumberFormat;

public interface ReadOnlyScoreInfo {
    int value();

    /** The score's own number format, or null to use the objective's. */
    NumberFormat numberFormat();

    default MutableComponent formatValue(NumberFormat fallback) {
        NumberFormat f = numberFormat() != null ? numberFormat() : fallback;
        return f.format(value());
    }
}
