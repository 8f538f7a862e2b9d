// Stand-in for the game: only what the mod calls.
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.MutableComponent;

/** How a score number is shown. */
public interface NumberFormat {
    MutableComponent format(int value);
}
