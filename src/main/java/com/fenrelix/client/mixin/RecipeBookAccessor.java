/*
 * Mixin on recipe-book inventory screens. One method returns the screen's private recipe book
 * component; the other calls the screen's own method that computes where the recipe book button
 * sits.
 */
package com.fenrelix.client.mixin;

import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reaches an inventory screen's vanilla recipe book and its button position. */
@Mixin(AbstractRecipeBookScreen.class)
public interface RecipeBookAccessor {
    @Accessor("recipeBookComponent") RecipeBookComponent<?> noway$book();
    @Invoker("getRecipeBookButtonPosition") ScreenPosition noway$bookButton();
}
