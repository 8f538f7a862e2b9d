// Stand-in for the game: only what the mod calls.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

/** One holder's score in one objective. */
public class Score implements ReadOnlyScoreInfo {
    private int value;
    private Component display;
    private NumberFormat numberFormat;

    @Override
    public int value() { return value; }

    public void value(int value) { this.value = value; }

    public Component display() { return display; }

    @Override
    public NumberFormat numberFormat() { return numberFormat; }
}
