// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/** One recorded GUI element; bounds() is its screen area after pose and scissor (null if nothing shows). */
public interface GuiElementRenderState {
    ScreenRectangle bounds();

    /** The area of a local rectangle under a pose, clipped to a scissor (null scissor = no clip). */
    static ScreenRectangle area(org.joml.Matrix3x2fc pose, int x0, int y0, int x1, int y1, ScreenRectangle scissor) {
        ScreenRectangle r = new ScreenRectangle(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0))
                .transformAxisAligned(pose);
        return scissor == null ? r : r.intersection(scissor);
    }
}
