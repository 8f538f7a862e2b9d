// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2f;

/** One line of text drawn at x, y under a pose. */
public class GuiTextRenderState {
    public final Font font;
    public final FormattedCharSequence text;
    public final Matrix3x2f pose;
    public final int x, y, color;
    public final boolean dropShadow;
    private final ScreenRectangle bounds;

    public GuiTextRenderState(Font font, FormattedCharSequence text, Matrix3x2f pose, int x, int y, int color,
                              boolean dropShadow, ScreenRectangle scissor) {
        this.font = font;
        this.text = text;
        this.pose = pose;
        this.x = x;
        this.y = y;
        this.color = color;
        this.dropShadow = dropShadow;
        this.bounds = GuiElementRenderState.area(pose, x, y, x + font.width(text), y + font.lineHeight, scissor);
    }

    public ScreenRectangle bounds() { return bounds; }
}
