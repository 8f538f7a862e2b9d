/*
 * Hooks GuiRenderer.render so that Backdrop.capture runs once per render call, before vanilla
 * draws anything in that pass.
 */
package com.fenrelix.client.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.fenrelix.client.Backdrop;

import net.minecraft.client.gui.render.GuiRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Captures the backdrop at the start of each GUI render pass. */
@Mixin(GuiRenderer.class)
public abstract class BackdropMixin {
    /**
     * The fog slice is accepted only to match the target signature; it is never read.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void noway$backdrop(GpuBufferSlice fog, CallbackInfo ci) { Backdrop.capture(); }
}
