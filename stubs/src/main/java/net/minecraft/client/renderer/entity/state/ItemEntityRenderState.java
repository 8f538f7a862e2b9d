// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.entity.state;

public class ItemEntityRenderState extends ItemClusterRenderState {
    public float bobOffset;
}
