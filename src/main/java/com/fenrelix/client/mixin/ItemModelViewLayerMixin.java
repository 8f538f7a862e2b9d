package com.fenrelix.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.fenrelix.client.ItemModel;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies the item model transform to each layer's pose just before the layer's own transform. */
@Mixin(ItemStackRenderState.LayerRenderState.class)
public abstract class ItemModelViewLayerMixin {

    /**
     * Injected just before mulPose, so this transform is applied to the pose ahead of the layer's
     * own transform.
     */
    @Inject(
            method = "applyTransform(Lcom/mojang/blaze3d/vertex/PoseStack$Pose;)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/PoseStack$Pose;mulPose(Lorg/joml/Matrix4fc;)V"))
    private void noway$view(PoseStack.Pose pose, CallbackInfo ci) {
        noway$apply(pose);
    }

    /** Transforms the pose for the item of the render state currently being drawn, if any. */
    @Unique
    private static void noway$apply(PoseStack.Pose pose) {
        // Now.state is set only while a state is submitted or its extents visited; layers drawn
        // outside that get no transform.
        ItemModel.Shown s = ItemModel.Shown.Now.state;
        if (s == null) return;
        Item item = s.noway$shown();
        // Null when the plain flag is set, the stack is empty, or the owner is shown elsewhere.
        if (item == null) {
            return;
        }
        ItemModel.layerTransform(item, s.noway$view(), pose);
    }
}
