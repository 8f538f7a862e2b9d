/*
 * Brackets every screen's full draw with OwnGui.begin and OwnGui.end, passing the screen itself,
 * so OwnGui can tell which screen is being drawn.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.OwnGui;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;

/** Marks the span in which a screen is drawn, so OwnGui knows whose pipelines to swap. */
@Mixin(Screen.class)
public abstract class OwnGuiScreenMixin {
    /**
     * The whole screen pass, background to subtitles. end runs in finally, so a screen that throws
     * while drawing does not leave the swap on for the HUD.
     */
    @WrapMethod(method = "extractRenderStateWithTooltipAndSubtitles")
    private void noway$ownPass(GuiGraphicsExtractor g, int mx, int my, float dt, Operation<Void> original) {
        // begin must come before the wrapped call, so the swap is already on for the screen's
        // first draw.
        OwnGui.begin((Screen) (Object) this);
        try {
            original.call(g, mx, my, dt);
        } finally {
            OwnGui.end();
        }
    }
}
