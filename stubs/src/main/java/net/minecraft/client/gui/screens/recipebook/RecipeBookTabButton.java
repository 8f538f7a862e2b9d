// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A category tab on the side of the recipe book. */
public class RecipeBookTabButton extends AbstractWidget {
    public RecipeBookTabButton(int x, int y) {
        super(x, y, 35, 27, Component.empty());
    }

    /** Shown only when the book has recipes; returns whether it is shown. */
    public boolean updateVisibility(ClientRecipeBook recipeBook) {
        // Any collection in the book shows the tab here; the game's tab looks only at its own
        // category.
        visible = !recipeBook.getCollections().isEmpty();
        return visible;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFFC6C6C6);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
