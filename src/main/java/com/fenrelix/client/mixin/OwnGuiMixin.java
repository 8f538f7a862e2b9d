/*
 * Passes the pipeline argument of innerFill, innerBlit and innerTiledBlit through OwnGui.swap on
 * entry. This lets OwnGui draw any GUI fill or blit with a different RenderPipeline. Every other
 * argument is left untouched.
 */
package com.fenrelix.client.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.fenrelix.client.OwnGui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(GuiGraphicsExtractor.class)
public abstract class OwnGuiMixin {
    @ModifyVariable(
            method = {"innerFill", "innerBlit", "innerTiledBlit"},
            at = @At("HEAD"),
            argsOnly = true
    )
    private RenderPipeline noway$ownPipeline(RenderPipeline pipeline) {
        // If swap returns the argument it was given, the call proceeds exactly as vanilla.
        return OwnGui.swap(pipeline);
    }
}
