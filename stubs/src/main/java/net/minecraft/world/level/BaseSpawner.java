// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/** A spawner's settings; the entity it shows is set by whoever configures the spawner. */
public class BaseSpawner {
    /**
     * Never created here, unlike the game's spawn data.
     */
    private Entity displayEntity;

    /** The entity shown spinning inside the spawner, or null when none is set. */
    public Entity getOrCreateDisplayEntity(Level level, BlockPos pos) { return displayEntity; }
}
