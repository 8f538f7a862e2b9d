// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.debug;

/** The debug views of the world (F3 and its keys), emitted as gizmos for one frame. */
public class DebugRenderer {
    /** Emits this frame's gizmos around the camera; the game's own debug views are not drawn here. */
    public void emitGizmos(double camX, double camY, double camZ, float partialTick) {
    }
}
