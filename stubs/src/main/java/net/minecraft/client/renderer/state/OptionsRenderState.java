// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.state;

/** The options the renderer reads, copied once per frame. */
public class OptionsRenderState {
    public float textBackgroundOpacity = 0.5F;
    public boolean backgroundForChatOnly = true;

    /** The text background opacity, or the caller's fallback while only chat has a background. */
    public float getBackgroundOpacity(float fallback) {
        return backgroundForChatOnly ? fallback : textBackgroundOpacity;
    }
}
