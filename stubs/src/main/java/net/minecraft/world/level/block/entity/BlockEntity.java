// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data attached to a placed block (chest contents, spawner settings). */
public class BlockEntity {
    private BlockState blockState;

    public BlockEntity(BlockPos pos, BlockState state) {
        // The position is not kept here.
        this.blockState = state;
    }

    public void setBlockState(BlockState state) { this.blockState = state; }
}
