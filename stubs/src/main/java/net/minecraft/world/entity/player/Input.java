// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.player;

/** The movement keys held in one tick. */
public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump,
                    boolean shift, boolean sprint) {
    public static final Input EMPTY = new Input(false, false, false, false, false, false, false);
}
