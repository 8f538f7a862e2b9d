// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2f;

/** One line of text drawn at x, y under a pose. */
public class GuiTextRenderState {
    private final ScreenRectangle bounds;

    public GuiTextRenderState(Font font, FormattedCharSequence text, Matrix3x2f pose, int x, int y, int color,
                              boolean dropShadow, ScreenRectangle scissor) {
        this.bounds = GuiElementRenderState.area(pose, x, y, x + font.width(text), y + font.lineHeight, scissor);
    }

    public ScreenRectangle bounds() { return bounds; }
}
