/*
 * Skips the recipe book's own drawing whenever RecipeLookup.replacesBook is true, by cancelling
 * its extractRenderState at the head; the book component itself stays open.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.RecipeLookup;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While Recipe Lookup is on, its panel takes the recipe book's place: the book stays open (the
 * panel shows while it is) but draws nothing of its own.
 */
@Mixin(RecipeBookComponent.class)
public abstract class RecipePanelMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void noway$hideBook(GuiGraphicsExtractor g, int mx, int my, float dt, CallbackInfo ci) {
        // Only this draw method is cancelled; the book's other methods are not touched here.
        if (RecipeLookup.replacesBook()) ci.cancel();
    }
}
