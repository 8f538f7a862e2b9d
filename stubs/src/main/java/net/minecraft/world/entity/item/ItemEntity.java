// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int INFINITE_PICKUP_DELAY = 32767;

    /** Where in its bob and spin the item starts, so dropped items don't move in step. */
    public final float bobOffs = (float) (Math.random() * Math.PI * 2.0);
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        // Starts still in this stub; the game gives this constructor a small random push and an
        // upward motion of 0.2.
        this(level, x, y, z, item, 0, 0, 0);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item,
                      double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setDeltaMovement(dx, dy, dz);
        setItem(item);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item == null ? ItemStack.EMPTY : item; }
    public int getAge() { return age; }
    public void setNeverPickUp() { pickupDelay = INFINITE_PICKUP_DELAY; }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        // Age only counts up in this stub; the game discards the item once its age reaches 6000.
        age++;
    }
}
