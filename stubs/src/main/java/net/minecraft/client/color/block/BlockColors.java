// Stand-in for the game: only what the mod calls.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The tint sources registered for each block. */
public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public void register(List<BlockTintSource> tintSources, Block... blocks) {
        for (Block b : blocks) sources.put(b, List.copyOf(tintSources));
    }

    /** The block's tint sources; empty when it is not tinted. */
    public List<BlockTintSource> getTintSources(BlockState state) {
        return sources.getOrDefault(state.getBlock(), List.of());
    }
}
