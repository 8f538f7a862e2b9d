/*
 * Recolours the outline of dropped items as their render state is filled: once vanilla's
 * extraction has finished, ItemGlow.outline picks a colour for the entity at this partial tick,
 * and a non-zero colour is written into the state, with full light forced as well when
 * ItemGlow.bright is on.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.ItemGlow;

import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Gives fresh (or valuable) dropped items their coloured outline, and optionally full light. */
@Mixin(ItemEntityRenderer.class)
public abstract class ItemGlowMixin {

    /**
     * TAIL, after vanilla has set the state's own outline and light, so these win.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/item/ItemEntity;Lnet/minecraft/client/renderer/entity/state/ItemEntityRenderState;F)V",
            at = @At("TAIL"))
    private void noway$glow(ItemEntity entity, ItemEntityRenderState state, float partialTick, CallbackInfo ci) {
        // The colour is worked out again on every extraction, with the frame's partial tick passed
        // through.
        int color = ItemGlow.outline(entity, partialTick);
        // 0 means no glow and no highlight: the vanilla outline (e.g. the Glowing effect) stays.
        if (color == 0) return;
        // Overwrites whatever outline colour vanilla stored earlier in the same extraction.
        state.outlineColor = color;
        // Full block and sky light, so the outlined item itself stands out too.
        if (ItemGlow.bright()) state.lightCoords = 0xF000F0;
    }
}
