/*
 * Sets the static ShinyPots.onGround flag only while the updateForTopItem call runs during a
 * dropped item's extraction. This lets code that runs during that model update tell a ground stack
 * from stacks resolved anywhere else.
 */
package com.fenrelix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.fenrelix.client.ShinyPots;

import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Shiny Pots: marks the stack of a dropped item as lying on the ground while its model (and shine) is worked out. */
@Mixin(ItemEntityRenderer.class)
public abstract class ShinyPotsGroundMixin {
    @WrapOperation(method = "extractRenderState(Lnet/minecraft/world/entity/item/ItemEntity;Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;F)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/item/ItemModelResolver;updateForTopItem(Lnet/minecraft/client/renderer/item/ItemStackRenderState;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/ItemOwner;I)V"))
    private void noway$ground(ItemModelResolver resolver, ItemStackRenderState state, ItemStack stack,
                              ItemDisplayContext context, Level level, ItemOwner owner, int seed,
                              Operation<Void> original) {
        // Set immediately before the wrapped call, which receives its arguments unchanged, so
        // raising the flag is the only thing this wrapper adds.
        ShinyPots.onGround = true;
        // Reset even when the model throws, so no stack in a hand or the inventory reads as grounded.
        try {
            original.call(resolver, state, stack, context, level, owner, seed);
        } finally {
            // Always cleared afterwards, restoring false rather than any earlier value, so nested
            // use would end the grounded span early.
            ShinyPots.onGround = false;
        }
    }
}
