// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** The player's own inventory (E), over the player's inventory menu. */
public class InventoryScreen extends AbstractRecipeBookScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, new RecipeBookComponent<>(player.inventoryMenu), player.getInventory(),
                Component.translatable("container.crafting"));
        this.titleLabelX = 97;
    }

    @Override
    protected ScreenPosition getRecipeBookButtonPosition() {
        return new ScreenPosition(leftPos + 104, height / 2 - 22);
    }

    /**
     * Draws the entity in the box (x1, y1)-(x2, y2), turned towards the mouse. The model itself
     * is not drawn here; only the box is clipped.
     */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2,
            int size, float offsetY, float mouseX, float mouseY, LivingEntity entity) {
        // Nothing is drawn between these calls, and size, offsetY, the mouse and entity are
        // ignored; the game renders the model here.
        graphics.enableScissor(x1, y1, x2, y2);
        graphics.disableScissor();
    }
}
