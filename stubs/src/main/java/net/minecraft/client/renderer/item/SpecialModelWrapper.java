// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.item;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/** An item model drawn by a special renderer: one layer that carries the renderer and its argument. */
public class SpecialModelWrapper<T> {
    private final SpecialModelRenderer<T> specialRenderer;

    public SpecialModelWrapper(SpecialModelRenderer<T> specialRenderer) {
        this.specialRenderer = specialRenderer;
    }

    public void update(ItemStackRenderState state, ItemStack stack, ItemModelResolver resolver,
            ItemDisplayContext displayContext, Level level, ItemOwner owner, int seed) {
        state.appendModelIdentityElement(this);
        ItemStackRenderState.LayerRenderState layer = state.newLayer();
        // Fixed unit-cube extents here; the game takes extents from the special renderer's own
        // geometry.
        layer.setExtents(new Vector3f(-0.5F, -0.5F, -0.5F), new Vector3f(0.5F, 0.5F, 0.5F));
        layer.setupSpecialModel(specialRenderer, specialRenderer.extractArgument(stack));
    }
}
