// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Furnace, blast furnace and smoker. */
public abstract class AbstractFurnaceScreen<T extends AbstractContainerMenu> extends AbstractRecipeBookScreen<T> {
    /**
     * Draws no flame or progress arrow, unlike the game's furnace screens.
     */
    public AbstractFurnaceScreen(T menu, Inventory playerInventory, Component title) {
        super(menu, new RecipeBookComponent<>(menu), playerInventory, title);
    }

    @Override
    protected ScreenPosition getRecipeBookButtonPosition() {
        return new ScreenPosition(leftPos + 20, height / 2 - 49);
    }
}
