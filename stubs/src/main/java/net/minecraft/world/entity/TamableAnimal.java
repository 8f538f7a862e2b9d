// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class TamableAnimal extends AgeableMob implements OwnableEntity {
    /**
     * No setters exist in this stub, so isTame and isInSittingPose stay false and the owner stays
     * null.
     */
    private boolean tame;
    private boolean inSittingPose;
    private EntityReference<LivingEntity> owner;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() { return tame; }
    public boolean isInSittingPose() { return inSittingPose; }

    @Override
    public EntityReference<LivingEntity> getOwnerReference() { return owner; }
}
