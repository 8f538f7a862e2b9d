// Stand-in for the game: only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The chunks of the client level; every chunk of the block store counts as held. */
public class ClientChunkCache {
    private final ClientLevel level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        // Any chunk is made on demand here, while the game's cache holds only chunks it has
        // received.
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xFFFFFFFFL), k -> new LevelChunk(level, x, z));
    }
}
