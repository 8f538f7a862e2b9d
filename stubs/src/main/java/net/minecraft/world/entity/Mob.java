// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private boolean noAi;
    private boolean aggressive;
    private boolean persistenceRequired;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    /**
     * Always false in this stub, since nothing sets it; the game reads a synced flag.
     */
    public boolean isAggressive() { return aggressive; }
    public void setPersistenceRequired() { this.persistenceRequired = true; }
}
