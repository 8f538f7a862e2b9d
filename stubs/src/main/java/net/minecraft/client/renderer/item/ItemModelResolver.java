// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.item;

import net.minecraft.client.renderer.special.ShieldSpecialRenderer;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/** Fills item render states from stacks. Every item gets one layer: a unit cube around the origin. */
public class ItemModelResolver {
    /** The shield is drawn by its special renderer. */
    private final SpecialModelWrapper<ItemStack> shield = new SpecialModelWrapper<>(new ShieldSpecialRenderer());

    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
            Level level, ItemOwner owner, int seed) {
        state.clear();
        if (stack.isEmpty()) return;
        state.displayContext = displayContext;
        state.appendModelIdentityElement(stack.getItem());
        // The shield is the only special model here; the game resolves each item's model, so
        // others get only a cube.
        if (stack.is(Items.SHIELD)) {
            shield.update(state, stack, this, displayContext, level, owner, seed);
            return;
        }
        ItemStackRenderState.LayerRenderState layer = state.newLayer();
        layer.setExtents(new Vector3f(-0.5F, -0.5F, -0.5F), new Vector3f(0.5F, 0.5F, 0.5F));
    }
}
