// Stand-in for the game: only what the mod calls.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Gives a block its tint colour (0xRRGGBB, alpha ignored). */
@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state);

    /** The tint at a place in the world; sources that do not depend on the place use color(state). */
    default int colorInWorld(BlockState state, Level level, BlockPos pos) {
        return color(state);
    }
}
