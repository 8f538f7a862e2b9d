// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A humanoid shown with a player model: the supertype of players. */
public abstract class Avatar extends LivingEntity {
    protected Avatar(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }
}
