// Stand-in for the game: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * A villager trade screen. Slots 0 and 1 take the payment, 2 shows the result of the selected
 * trade, then the player's inventory (3-29 main, 30-38 hotbar).
 */
public class MerchantMenu extends AbstractContainerMenu {
    private final MerchantOffers offers;
    private final Trade trade = new Trade();
    private int selectionHint = -1;

    public MerchantMenu(int containerId, Inventory playerInventory, MerchantOffers offers) {
        super(containerId);
        this.offers = offers;
        addSlot(new Slot(trade, 0, 136, 37));
        addSlot(new Slot(trade, 1, 162, 37));
        addSlot(new ResultSlot(trade, 2, 220, 37));
        addStandardInventorySlots(playerInventory, 108, 84);
    }

    public MerchantOffers getOffers() {
        return offers;
    }

    public void setSelectionHint(int index) {
        selectionHint = index;
        updateResult();
    }

    /** Moves the items the trade asks for from the player's inventory into the payment slots. */
    public void tryMoveItems(int index) {
        if (index < 0 || index >= offers.size()) return;
        MerchantOffer offer = offers.get(index);
        fill(0, offer.getCostA());
        fill(1, offer.getCostB());
        updateResult();
    }

    private void fill(int paySlot, ItemStack cost) {
        if (cost == null || cost.isEmpty()) return;
        ItemStack pay = trade.getItem(paySlot);
        // A payment slot holding some other item stops the fill here; the game first moves that
        // item back into the inventory.
        if (!pay.isEmpty() && !ItemStack.isSameItemSameComponents(pay, cost)) return;
        for (int i = 3; i < slots.size(); i++) {
            ItemStack have = slots.get(i).getItem();
            if (have.isEmpty() || !ItemStack.isSameItemSameComponents(have, cost)) continue;
            pay = trade.getItem(paySlot);
            int room = cost.getMaxStackSize() - (pay.isEmpty() ? 0 : pay.getCount());
            int n = Math.min(room, have.getCount());
            if (n <= 0) break;
            if (pay.isEmpty()) trade.setItem(paySlot, have.copyWithCount(n));
            else pay.grow(n);
            have.shrink(n);
        }
    }

    private void updateResult() {
        ItemStack out = ItemStack.EMPTY;
        if (selectionHint >= 0 && selectionHint < offers.size()) {
            MerchantOffer o = offers.get(selectionHint);
            if (!o.isOutOfStock() && pays(trade.getItem(0), o.getCostA()) && pays(trade.getItem(1), o.getCostB()))
                out = o.getResult().copy();
        }
        trade.items.set(2, out);
    }

    /** The result was taken: the selected trade takes its costs from the payment slots and counts a use. */
    private void take() {
        // Unlike the game, a trade here only takes the costs and counts a use on the offer; no
        // merchant is told and no experience is given.
        if (selectionHint >= 0 && selectionHint < offers.size()) {
            MerchantOffer o = offers.get(selectionHint);
            pay(0, o.getCostA());
            pay(1, o.getCostB());
            o.increaseUses();
        }
        updateResult();
    }

    private void pay(int paySlot, ItemStack cost) {
        if (cost == null || cost.isEmpty()) return;
        trade.getItem(paySlot).shrink(cost.getCount());
        if (trade.getItem(paySlot).isEmpty()) trade.items.set(paySlot, ItemStack.EMPTY);
    }

    private static boolean pays(ItemStack given, ItemStack cost) {
        if (cost == null || cost.isEmpty()) return true;
        return ItemStack.isSameItemSameComponents(given, cost) && given.getCount() >= cost.getCount();
    }

    /** The two payment slots and the result slot. */
    private final class Trade implements Container {
        final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);

        @Override public int getContainerSize() { return items.size(); }

        @Override public ItemStack getItem(int slot) { return items.get(slot); }

        /** A result slot emptied of the result it showed: the trade is made. */
        @Override public void setItem(int slot, ItemStack stack) {
            ItemStack was = items.set(slot, stack == null ? ItemStack.EMPTY : stack);
            if (slot < 2) updateResult();
            else if (was != ItemStack.EMPTY && items.get(2).isEmpty()) take();
        }
    }
}
