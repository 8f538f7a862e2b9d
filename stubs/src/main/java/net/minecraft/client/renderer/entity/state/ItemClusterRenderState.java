// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;

/** A stack of item models drawn together (dropped items). */
public class ItemClusterRenderState extends EntityRenderState {
    public final ItemStackRenderState item;
    public int count;
    public int seed;

    public ItemClusterRenderState() {
        this.item = new ItemStackRenderState();
    }
}
