// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.state.level;

import org.joml.Quaternionf;

/** The camera as seen by the level renderer for one frame. */
public class CameraRenderState {
    public final Quaternionf orientation = new Quaternionf();
}
