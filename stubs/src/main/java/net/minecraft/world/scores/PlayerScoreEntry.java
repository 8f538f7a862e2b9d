// Stand-in for the game: only what the mod calls.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.numbers.NumberFormat;

/** One row of an objective: who holds the score, its value and how it is shown. */
public record PlayerScoreEntry(String owner, int value, Component display, NumberFormat numberFormat) {
    /** Holders whose name starts with '#' are hidden from score lists. */
    public boolean isHidden() { return owner.startsWith("#"); }

    public Component ownerName() { return display != null ? display : Component.literal(owner); }

    public MutableComponent formatValue(NumberFormat fallback) {
        return (numberFormat != null ? numberFormat : fallback).format(value);
    }
}
