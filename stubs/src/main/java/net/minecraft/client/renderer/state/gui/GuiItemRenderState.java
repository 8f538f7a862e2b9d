// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2f;

/** A 16x16 item drawn at x, y under a pose. */
public class GuiItemRenderState {
    private final ScreenRectangle bounds;

    public GuiItemRenderState(ItemStack stack, Matrix3x2f pose, int x, int y, ScreenRectangle scissor) {
        // Only the area is kept here, and the stack is dropped.
        this.bounds = GuiElementRenderState.area(pose, x, y, x + 16, y + 16, scissor);
    }

    public ScreenRectangle bounds() { return bounds; }
}
