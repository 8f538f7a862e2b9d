/*
 * After each item cluster render state is constructed, gives its item render state a reference
 * back to the cluster. The item state keeps that owner and passes it to ItemPhysics.elsewhere when
 * deciding whether to report its shown item.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.ItemModel;

import net.minecraft.client.renderer.entity.state.ItemClusterRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tags each cluster's item render state with the cluster state that owns it. */
@Mixin(ItemClusterRenderState.class)
public abstract class ItemModelViewOwnerMixin {

    @Shadow @Final public ItemStackRenderState item;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void noway$owner(CallbackInfo ci) {
        // States that do not implement ItemModel.Shown are left unlinked; the cast through Object
        // is how the mixin refers to the target instance.
        if (this.item instanceof ItemModel.Shown s) s.noway$owner((ItemClusterRenderState) (Object) this);
    }
}
