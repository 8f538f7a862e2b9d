// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class TamableAnimal extends AgeableMob implements OwnableEntity {
    private boolean tame;
    private boolean inSittingPose;
    private EntityReference<LivingEntity> owner;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() { return tame; }
    public void setTame(boolean tame) { this.tame = tame; }
    public boolean isInSittingPose() { return inSittingPose; }
    public void setInSittingPose(boolean sitting) { this.inSittingPose = sitting; }

    @Override
    public EntityReference<LivingEntity> getOwnerReference() { return owner; }

    public void setOwner(LivingEntity owner) { this.owner = EntityReference.of(owner); }
}
