// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The creative inventory, over the player's own slots, plus the trash slot (destroyItemSlot):
 * clicking it deletes the cursor stack, shift-clicking it empties the inventory.
 */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private Slot destroyItemSlot;

    public CreativeModeInventoryScreen(LocalPlayer player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("itemGroup.inventory"));
        this.imageWidth = 195;
        this.imageHeight = 136;
    }

    @Override
    protected void init() {
        super.init();
        destroyItemSlot = new Slot(new Trash(), 0, 173, 112);
    }

    @Override
    protected Slot findSlot(double mouseX, double mouseY) {
        if (destroyItemSlot != null && isHovering(destroyItemSlot, mouseX, mouseY)) return destroyItemSlot;
        return super.findSlot(mouseX, mouseY);
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        if (slot != null && slot == destroyItemSlot) {
            if (input == ContainerInput.QUICK_MOVE) {
                // Empties the slots only on this side, unlike the game, which also sends each
                // emptied slot to the server as a creative item change.
                for (Slot s : menu.slots) s.set(ItemStack.EMPTY);
            } else {
                menu.setCarried(ItemStack.EMPTY);
            }
            return;
        }
        super.slotClicked(slot, slotId, button, input);
    }

    /** The trash slot's container: whatever goes in is gone. */
    private static final class Trash implements Container {
        @Override public int getContainerSize() { return 1; }
        @Override public ItemStack getItem(int slot) { return ItemStack.EMPTY; }
        @Override public void setItem(int slot, ItemStack stack) { }
    }
}
