// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class SaplingBlock extends Block {
    public SaplingBlock(String id, Properties props) {
        super(id, props.noCollision().shape(box(2, 0, 2, 14, 12, 14)));
    }

    /** A sapling needs dirt-like ground below it. */
    @Override
    public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        // Farmland, which the game also accepts, fails here.
        return level.getBlockState(pos.below()).is(BlockTags.DIRT);
    }
}
