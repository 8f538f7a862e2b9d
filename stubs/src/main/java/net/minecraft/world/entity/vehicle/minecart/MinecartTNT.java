// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MinecartTNT extends Entity {
    /** -1 while not primed, then the ticks left before it explodes. */
    private int fuse = -1;

    public MinecartTNT(EntityType<? extends MinecartTNT> type, Level level) {
        super(type, level);
    }

    public void primeFuse(DamageSource source) {
        if (!isPrimed()) fuse = 80;
    }

    public boolean isPrimed() { return fuse > -1; }
    public int getFuse() { return fuse; }

    @Override
    public void tick() {
        super.tick();
        // Removed without an explosion in this stub; the game explodes the minecart when the fuse
        // reaches 0.
        if (fuse > 0 && --fuse == 0) remove(RemovalReason.DISCARDED);
    }
}
