// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class AbstractHorse extends AgeableMob implements OwnableEntity {
    private boolean tamed;
    private EntityReference<LivingEntity> owner;

    public AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
        // Both attributes stay at their defaults in this stub; the game rolls random speed and
        // jump values for a horse when it spawns.
        registerAttribute(Attributes.MOVEMENT_SPEED);
        registerAttribute(Attributes.JUMP_STRENGTH);
    }

    public boolean isTamed() { return tamed; }
    public void setTamed(boolean tamed) { this.tamed = tamed; }

    @Override
    public EntityReference<LivingEntity> getOwnerReference() { return owner; }

    public void setOwner(LivingEntity owner) { this.owner = EntityReference.of(owner); }
}
