package com.fenrelix.client.mixin;

import com.fenrelix.client.ConfirmDisconnect;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// the disconnect confirmation intercepts Button.onPress and skips the press when it takes over,
// telling it whether the press came from a mouse click
@Mixin(Button.class)
public abstract class ConfirmDisconnectMixin {
    @Inject(method = "onPress(Lnet/minecraft/client/input/InputWithModifiers;)V", at = @At("HEAD"), cancellable = true)
    private void noway$confirmDisconnect(InputWithModifiers input, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a Button at compile
        // time. Keyboard presses pass false for the mouse flag.
        if (ConfirmDisconnect.intercept((Button) (Object) this, input instanceof MouseButtonEvent)) ci.cancel();
    }
}
