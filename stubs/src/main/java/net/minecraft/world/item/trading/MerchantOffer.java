// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One villager trade: up to two costs for a result, usable maxUses times. */
public class MerchantOffer {
    private final ItemStack costA;
    private final ItemStack costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;

    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int uses, int maxUses) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
    }

    /**
     * Returned as given; the game adjusts the count for demand and special price.
     */
    public ItemStack getCostA() { return costA; }

    public ItemStack getCostB() { return costB; }

    public ItemStack getResult() { return result; }

    public void increaseUses() {
        uses++;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }
}
