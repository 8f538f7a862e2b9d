// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.recipebook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.display.RecipeDisplay;

/**
 * The recipe book panel of a container screen: hidden until toggled, with its category tabs
 * (shown only when the book has recipes) and the ghost recipe picked last.
 */
public class RecipeBookComponent<T extends AbstractContainerMenu> implements Renderable {
    private final List<RecipeBookTabButton> tabButtons = new ArrayList<>();
    private Minecraft minecraft;
    private boolean visible;
    private RecipeDisplay ghostRecipe;

    public RecipeBookComponent(T menu) {
    }

    public void init(Minecraft minecraft) {
        this.minecraft = minecraft;
        tabButtons.clear();
        // A single tab at 0,0 is made here, while the game's book makes one tab per recipe
        // category beside the panel.
        tabButtons.add(new RecipeBookTabButton(0, 0));
        updateTabs();
    }

    private void updateTabs() {
        if (minecraft.player == null) return;
        for (RecipeBookTabButton tab : tabButtons) tab.updateVisibility(minecraft.player.getRecipeBook());
    }

    public boolean isVisible() {
        return visible;
    }

    public void toggleVisibility() {
        visible = !visible;
        if (visible) updateTabs();
    }

    public void fillGhostRecipe(RecipeDisplay display) {
        ghostRecipe = display;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        for (RecipeBookTabButton tab : tabButtons) tab.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
