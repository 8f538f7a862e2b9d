// Stand-in for the game: only what the mod calls.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    THROW,
    /** Dragging the cursor stack over several slots. */
    QUICK_CRAFT,
    /** Double click: gathers matching stacks onto the cursor. */
    PICKUP_ALL
}
