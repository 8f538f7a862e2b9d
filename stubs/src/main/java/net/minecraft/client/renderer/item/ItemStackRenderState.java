// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
    public static class LayerRenderState {
    }
}
