/*
 * Skips a texture overlay that Gui draws over the view whenever PackNC.hideOverlay says that
 * texture should be hidden. require = 0 lets the mod load without this hook if the method is
 * absent.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.PackNC;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public abstract class PackTweaksGuiMixin {
    @Inject(method = "extractTextureOverlay", at = @At("HEAD"), cancellable = true, require = 0)
    private void noway$hideOverlay(final GuiGraphicsExtractor graphics, final Identifier texture, final float alpha,
            final CallbackInfo ci) {
        // Cancelling at HEAD skips the whole overlay for this frame; other textures draw as
        // normal.
        if (PackNC.hideOverlay(texture)) {
            ci.cancel();
        }
    }
}
