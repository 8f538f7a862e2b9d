// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer;

/** Draws the world. Nothing is drawn here, so there are no chunk meshes to rebuild or targets to resize. */
public class LevelRenderer {
    public void allChanged() {
    }

    public void resize(int width, int height) {
    }
}
