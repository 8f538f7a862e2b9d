// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/** Something drawn off-screen and placed into the GUI, e.g. an entity preview. */
public interface PictureInPictureRenderState {
    ScreenRectangle bounds();
}
