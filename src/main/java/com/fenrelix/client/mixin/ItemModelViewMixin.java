package com.fenrelix.client.mixin;

import com.fenrelix.client.ItemModel;

import java.util.List;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tags each item render state with the item it shows. For items that {@link ItemModel} transforms in the
 * given view, a model identity element with the current stamp is added so cached renders are not reused
 * across transform changes.
 */
@Mixin(ItemModelResolver.class)
public abstract class ItemModelViewMixin {

    /**
     * TAIL, so vanilla has filled the state before the tag and identity element are added.
     */
    @Inject(
            method = "updateForTopItem(Lnet/minecraft/client/renderer/item/ItemStackRenderState;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/ItemOwner;I)V",
            at = @At("TAIL"))
    private void noway$tag(ItemStackRenderState state,
                           ItemStack stack,
                           ItemDisplayContext view,
                           Level level,
                           ItemOwner owner, int seed, CallbackInfo ci) {
        if (!(state instanceof ItemModel.Shown shown)) return;

        // With ItemModel.plain or an empty stack the tag is null, and no transform applies.
        Item item = ItemModel.plain || stack.isEmpty() ? null : stack.getItem();
        // Set even for untransformed items, so the state drops any item tagged on an earlier
        // update.
        shown.noway$shown(item);
        if (item == null || !ItemModel.transformed(item, view)) return;

        // The stamp in the identity makes cached renders differ whenever it changes; untransformed
        // items keep their vanilla identity.
        state.appendModelIdentityElement(List.of("noway:itemmodel", item, ItemModel.stamp()));

        // Transformed items may outgrow their GUI slot.
        if (view == ItemDisplayContext.GUI && ItemModel.guiOversized(item)) {
            // Only ever raised here, never cleared.
            state.setOversizedInGui(true);
        }
    }
}
