/*
 * Rewrites the screen argument of Minecraft.setScreen before vanilla uses it, so whichever screen
 * is returned here is the one that opens.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.KeyBindsPlusScreen;
import com.fenrelix.client.Modules;
import com.fenrelix.client.NowayTitleScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Opens our own screens in place of the vanilla title screen and the vanilla controls screen. */
@Mixin(Minecraft.class)
public abstract class ScreenSwapMixin {
    /**
     * Runs at HEAD, while mc.screen is still the screen being left, so KeyBindsPlusScreen takes it
     * as its parent. Our main menu is not a TitleScreen, so it never swaps itself again. No screen
     * outside a world is the title screen too: the game builds one for it.
     */
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private Screen noway$ownScreens(Screen screen) {
        // Example: setScreen(null) with no level loaded counts as the title; with a level loaded
        // it is not the title and falls through to KeyBindsPlusScreen.swap.
        boolean title = screen instanceof TitleScreen || screen == null && ((Minecraft) (Object) this).level == null;
        // A new NowayTitleScreen is built on every such call.
        if (title && Modules.titleScreen()) return new NowayTitleScreen();
        // Every other screen, null included, goes through KeyBindsPlusScreen.swap, and its return
        // value is the screen that opens.
        return KeyBindsPlusScreen.swap(screen);
    }
}
