/*
 * Checks the DevFootage.blockInput flag at the head of both keyboard entry points, so while it is
 * set, neither key events nor typed characters reach the handlers' own logic.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.DevFootage;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// drops key presses and typed characters while dev footage blocks input
@Mixin(KeyboardHandler.class)
public abstract class DevInputMixin {
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void noway$devKey(long window, int action, KeyEvent e, CallbackInfo ci) {
        // Presses, repeats and releases are all cancelled alike, because the action value is not
        // checked.
        if (DevFootage.blockInput) ci.cancel();
    }

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void noway$devChar(long window, CharacterEvent e, CallbackInfo ci) {
        if (DevFootage.blockInput) ci.cancel();
    }
}
