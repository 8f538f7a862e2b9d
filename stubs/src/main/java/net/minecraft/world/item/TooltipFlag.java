// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item;

/** Whether tooltips show advanced details (ids, durability numbers). */
public interface TooltipFlag {
    /** The plain tooltip, without the advanced details. */
    TooltipFlag NORMAL = new TooltipFlag() {};
}
