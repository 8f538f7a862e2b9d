// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The crafting table. */
public class CraftingScreen extends AbstractRecipeBookScreen<AbstractContainerMenu> {
    public CraftingScreen(AbstractContainerMenu menu, Inventory playerInventory, Component title) {
        // The game passes a CraftingRecipeBookComponent here; this stub builds the generic
        // component.
        super(menu, new RecipeBookComponent<>(menu), playerInventory, title);
        this.titleLabelX = 29;
    }

    @Override
    protected ScreenPosition getRecipeBookButtonPosition() {
        return new ScreenPosition(leftPos + 5, height / 2 - 49);
    }
}
