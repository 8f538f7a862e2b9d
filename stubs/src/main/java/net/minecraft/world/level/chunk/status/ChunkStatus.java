// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    /**
     * Only the full status here.
     */
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
