/*
 * Hides every recipe-book tab button, no matter what vanilla's visibility check decided.
 */
package com.fenrelix.client.mixin;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.gui.screens.recipebook.RecipeBookTabButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RecipeBookTabButton.class)
public abstract class NoRecipeTabsMixin {
    @Inject(method = "updateVisibility", at = @At("RETURN"), cancellable = true)
    private void noway$hide(ClientRecipeBook recipeBook, CallbackInfoReturnable<Boolean> cir) {
        ((RecipeBookTabButton) (Object) this).visible = false;
        // Forcing the result to false means callers that read the return value also treat the tab
        // as hidden.
        cir.setReturnValue(false);
    }
}
