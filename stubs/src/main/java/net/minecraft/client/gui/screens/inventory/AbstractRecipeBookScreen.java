// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

/** A container screen with a recipe book, opened and closed by the book button. */
public abstract class AbstractRecipeBookScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    private final RecipeBookComponent<?> recipeBookComponent;

    public AbstractRecipeBookScreen(T menu, RecipeBookComponent<?> recipeBookComponent, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.recipeBookComponent = recipeBookComponent;
    }

    @Override
    protected void init() {
        super.init();
        recipeBookComponent.init(minecraft);
        ScreenPosition p = getRecipeBookButtonPosition();
        // The game's button is an image button that also shifts the screen's left edge to make
        // room for the book; this stub's text button only toggles visibility.
        addRenderableWidget(Button.builder(Component.translatable("gui.recipebook.toggleRecipes"),
                b -> recipeBookComponent.toggleVisibility()).bounds(p.x(), p.y(), 20, 18).build());
    }

    protected abstract ScreenPosition getRecipeBookButtonPosition();

    /** Shows a recipe's ingredients as ghost items in the grid. */
    public void fillGhostRecipe(RecipeDisplay display) {
        recipeBookComponent.fillGhostRecipe(display);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        recipeBookComponent.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
