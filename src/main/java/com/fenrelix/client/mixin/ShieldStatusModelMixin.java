/*
 * Wraps the newLayer call in SpecialModelWrapper.update. The layer is created as vanilla creates
 * it, then stamped with the shield tint that ShieldStatus computes from the stack and its owner.
 * The render state is then either marked animated or given the tint as part of its model identity.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.ShieldStatus;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.SpecialModelWrapper;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// picks the shield tint when a special model's layer is filled, from the stack and its owner
@Mixin(SpecialModelWrapper.class)
public abstract class ShieldStatusModelMixin {
    /**
     * While the tint fades, the item is marked animated so no drawn copy of an old colour is
     * kept; a settled tint becomes part of the item's look instead.
     */
    @Redirect(method = "update(Lnet/minecraft/client/renderer/item/ItemStackRenderState;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/client/renderer/item/ItemModelResolver;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/ItemOwner;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState;newLayer()Lnet/minecraft/client/renderer/item/ItemStackRenderState$LayerRenderState;"))
    private ItemStackRenderState.LayerRenderState noway$tint(ItemStackRenderState state,
            ItemStackRenderState target, ItemStack stack, ItemModelResolver resolver, ItemDisplayContext context,
            Level level, ItemOwner owner, int seed) {
        // The real newLayer is still called on the same state, so the layer is added exactly as
        // vanilla adds it.
        ItemStackRenderState.LayerRenderState layer = state.newLayer();
        // The tint is picked from update's own stack and owner arguments, which newLayer alone
        // does not receive.
        int tint = ShieldStatus.tint(stack, owner);
        ((ShieldStatus.Layer) (Object) layer).noway$tint(tint);
        // Fading is checked first: a fading stack is always marked animated, even with a non-zero
        // tint; only a settled non-zero tint joins the identity, and a tint of 0 adds nothing.
        if (ShieldStatus.fading(stack)) state.setAnimated();
        else if (tint != 0) state.appendModelIdentityElement(tint);
        // The stamped layer is returned in place of the plain one, so update goes on filling it as
        // usual.
        return layer;
    }
}
