// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

/** The baked model of each block state. */
public class BlockStateModelSet {
    /**
     * Nothing ever puts a model into this map, so get always returns null in this stub, unlike the
     * game, whose set holds the baked model of every block state.
     */
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    /** The state's model, or null when none is loaded. */
    public BlockStateModel get(BlockState state) {
        return models.get(state);
    }
}
