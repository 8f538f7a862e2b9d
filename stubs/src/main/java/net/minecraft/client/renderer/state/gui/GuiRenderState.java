// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.state.gui;

public class GuiRenderState {
    public enum TraverseRange {
    }
}
