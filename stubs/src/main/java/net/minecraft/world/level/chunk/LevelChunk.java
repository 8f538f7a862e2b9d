// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A 16x16 column of a level; reads go to the level's block store. */
public class LevelChunk {
    private final Level level;
    private final int chunkX, chunkZ;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    /** Y of the top block of that kind in the column at chunk-local x/z (one below the first free cell). */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        return level.getHeight(type, chunkX * 16 + (localX & 15), chunkZ * 16 + (localZ & 15)) - 1;
    }

    /** A chunk the level holds is never the empty placeholder chunk. */
    public boolean isEmpty() { return false; }
}
