package com.fenrelix.client.mixin;

import com.fenrelix.client.ItemModel;
import com.fenrelix.client.ItemPhysics;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the shown item and owner on each item render state, and publishes the state as
 * {@code ItemModel.Shown.Now.state} while it is submitted or its extents are visited.
 */
@Mixin(ItemStackRenderState.class)
public abstract class ItemModelViewStateMixin implements ItemModel.Shown {

    /**
     * These descriptors must match the vanilla signatures exactly, or the injections below find no
     * target.
     */
    private static final String SUBMIT = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;III)V";
    private static final String EXTENTS = "visitExtents(Ljava/util/function/Consumer;)V";

    @Shadow ItemDisplayContext displayContext;
    @Shadow private AABB cachedModelBoundingBox;

    // The item this state currently shows.
    @Unique private Item noway$item;

    // The render state that owns this one, if any.
    @Unique private Object noway$owner;

    // The published state before this one, restored on leaving.
    @Unique private ItemModel.Shown noway$prev;

    @Override public Item noway$shown() {
        // Null while the owner is drawn elsewhere, so no item transform applies then.
        return noway$item != null && !ItemPhysics.elsewhere(noway$owner) ? noway$item : null;
    }

    @Override public void noway$shown(Item item) {
        // An unchanged item keeps its cached bounds.
        if (noway$item == item) return;
        noway$item = item;
        // The cached bounds belong to the previous item's transform.
        cachedModelBoundingBox = null;
    }

    @Override public ItemDisplayContext noway$view() {
        return displayContext;
    }

    @Override public void noway$owner(Object owner) {
        noway$owner = owner;
    }

    @Inject(method = "clear()V", at = @At("HEAD"))
    private void noway$clear(CallbackInfo ci) {
        // Only the item is reset; the owner stays for the state's lifetime.
        noway$item = null;
    }

    @Inject(method = {SUBMIT, EXTENTS}, at = @At("HEAD"))
    private void noway$enter(CallbackInfo ci) {
        // Saving the previous state lets nested submits restore the outer state on return.
        noway$prev = ItemModel.Shown.Now.state;
        ItemModel.Shown.Now.state = this;
    }

    @Inject(method = {SUBMIT, EXTENTS}, at = @At("RETURN"))
    private void noway$leave(CallbackInfo ci) {
        // If the method throws, RETURN never runs and Now.state keeps pointing at this state.
        ItemModel.Shown.Now.state = noway$prev;
        noway$prev = null;
    }
}
