// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.state;

/** Per-frame state the game renderer extracts before drawing. */
public class GameRenderState {
    public final OptionsRenderState optionsRenderState = new OptionsRenderState();
}
