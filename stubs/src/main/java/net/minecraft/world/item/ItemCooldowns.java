// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-item use cooldowns of a player, in ticks. */
public class ItemCooldowns {
    /**
     * Nothing here ever adds to this, unlike the game.
     */
    private final Map<Item, Integer> remaining = new HashMap<>();

    public boolean isOnCooldown(ItemStack stack) {
        return remaining.getOrDefault(stack.getItem(), 0) > 0;
    }

    public void tick() {
        remaining.replaceAll((item, t) -> t - 1);
        remaining.values().removeIf(t -> t <= 0);
    }
}
