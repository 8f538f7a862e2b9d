// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.resource.CrossFrameResourcePool;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.GameRenderState;

/** Draws each frame: holds the camera, the per-frame render state and the cross-frame resource pool. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();
    private final CrossFrameResourcePool resourcePool = new CrossFrameResourcePool();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public GameRenderState getGameRenderState() {
        return gameRenderState;
    }

    /** Called when the window size changes; there are no size-dependent targets here. */
    public void resize(int width, int height) {
    }
}
