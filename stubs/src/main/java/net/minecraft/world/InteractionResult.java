// Stand-in for the game: only what the mod calls.
package net.minecraft.world;

public interface InteractionResult {
    /** Leaves the action to whoever handles it next. */
    Pass PASS = new Pass();

    final class Pass implements InteractionResult {
        private Pass() {}
    }
}
