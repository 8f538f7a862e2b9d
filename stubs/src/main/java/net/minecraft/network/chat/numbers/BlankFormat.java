// Stand-in for the game: only what the mod calls.
package net.minecraft.network.chat.numbers;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class BlankFormat implements NumberFormat {
    public static final BlankFormat INSTANCE = new BlankFormat();

    @Override
    public MutableComponent format(int value) {
        return Component.empty();
    }
}
