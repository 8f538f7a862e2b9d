/*
 * Replaces the background of the level-loading and generic message screens with the vortex, sized
 * to the screen's own width and height, while LoadingVortex.on() is true. Only extractBackground
 * is cancelled; when the check is false, vanilla's background draws as usual.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.LoadingVortex;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({LevelLoadingScreen.class, GenericMessageScreen.class})
public abstract class LoadingScreenMixin {
    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void noway$vortex(GuiGraphicsExtractor g, int mx, int my, float delta, CallbackInfo ci) {
        if (!LoadingVortex.on()) return;
        // The cast goes through Object because the mixin class is not a Screen at compile time; at
        // runtime, this is the target screen.
        Screen s = (Screen) (Object) this;
        LoadingVortex.draw(g, s.width, s.height);
        ci.cancel();   // skip the vanilla background
    }
}
