// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;

/** Builds the context slot displays resolve against. */
public final class SlotDisplayContext {
    private SlotDisplayContext() {}

    public static ContextMap fromLevel(Level level) {
        // Ignores the level; the game's map carries it.
        return new ContextMap();
    }
}
