/*
 * Hooks the two places where the GUI scale can change: opening a screen and resizing the window.
 * Both hand the current screen, which may be null, to GuiScale.apply, which decides the scale. The
 * injection points are placed so that apply runs before the screen is laid out at the resulting
 * size.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.GuiScale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The screen being opened picks its own GUI scale, and keeps it when the window is resized. */
@Mixin(Minecraft.class)
public abstract class GuiScaleMixin {

    @Shadow public Screen screen;

    /**
     * Right after the new screen is stored and before it is laid out, so it lays itself out at its
     * own scale. Closing to no screen gives the scale back.
     */
    @Inject(method = "setScreen(Lnet/minecraft/client/gui/screens/Screen;)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/Minecraft;screen:Lnet/minecraft/client/gui/screens/Screen;",
                    opcode = org.objectweb.asm.Opcodes.PUTFIELD, shift = At.Shift.AFTER))
    private void noway$screenScale(Screen next, CallbackInfo ci) {
        // This reads the field, which at this point already holds the screen being opened.
        GuiScale.apply((Minecraft) (Object) this, screen);
    }

    /** A resize puts the option's scale back; the open screen's own scale replaces it before the screen is laid out again. */
    @Inject(method = "resizeGui()V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/Window;setGuiScale(I)V", shift = At.Shift.AFTER))
    private void noway$keepScale(CallbackInfo ci) {
        // This is injected after the option's scale has been set, so apply's choice replaces it
        // for this resize.
        GuiScale.apply((Minecraft) (Object) this, screen);
    }
}
