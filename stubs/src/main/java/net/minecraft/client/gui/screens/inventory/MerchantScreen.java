// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;

/**
 * A villager's trades: a column of offer buttons on the left (up to seven), the payment and
 * result slots on the right. Picking an offer selects it (shopItem), fills the payment slots and
 * tells the server.
 */
public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    private static final int NUMBER_OF_OFFER_BUTTONS = 7;
    private int shopItem;

    public MerchantScreen(MerchantMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 276;
        this.inventoryLabelX = 107;
    }

    @Override
    protected void init() {
        super.init();
        // Offers past the seventh get no button and can't be picked here, unlike the game, which
        // scrolls the column.
        int rows = Math.min(NUMBER_OF_OFFER_BUTTONS, menu.getOffers().size());
        for (int i = 0; i < rows; i++)
            addRenderableWidget(new TradeOfferButton(leftPos + 5, topPos + 18 + i * 20, i));
    }

    private void postButtonClick() {
        menu.setSelectionHint(shopItem);
        menu.tryMoveItems(shopItem);
        if (minecraft.getConnection() != null) minecraft.getConnection().send(new ServerboundSelectTradePacket(shopItem));
    }

    /** One offer row; pressing it picks that offer. */
    class TradeOfferButton extends Button {
        TradeOfferButton(int x, int y, int index) {
            super(x, y, 88, 20, Component.empty(), b -> {
                shopItem = index;
                postButtonClick();
            });
        }
    }
}
