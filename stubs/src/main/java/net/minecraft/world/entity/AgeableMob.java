// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AgeableMob extends Mob {
    /** Negative while a baby, counting up to 0 (adult). */
    private int age;

    public AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /**
     * Nothing here ever sets age, so isBaby() is always false, unlike the game, where setAge
     * changes it.
     */
    public boolean isBaby() { return age < 0; }
}
