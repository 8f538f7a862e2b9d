// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.component;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A charged spear: after delayTicks of use, each condition (dismount, knockback, damage) is live
 * for its window as long as the wielder moves fast enough.
 */
public record KineticWeapon(int delayTicks, Optional<Condition> dismountConditions,
                            Optional<Condition> knockbackConditions, Optional<Condition> damageConditions,
                            float damageMultiplier) {

    /** The wielder's motion per tick. */
    public static Vec3 getMotion(Entity entity) {
        return entity.getDeltaMovement();
    }

    /** Live for maxDurationTicks after the charge, when moving at least minSpeed blocks per tick. */
    public record Condition(int maxDurationTicks, float minSpeed) {
    }
}
