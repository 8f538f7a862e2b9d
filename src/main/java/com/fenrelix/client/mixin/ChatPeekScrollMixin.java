package com.fenrelix.client.mixin;

import com.fenrelix.client.ChatPeek;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// while the chat peek takes scrolling, the wheel scrolls the peek and vanilla scroll handling is skipped
@Mixin(MouseHandler.class)
public abstract class ChatPeekScrollMixin {
    @Inject(method = "onScroll(JDD)V", at = @At("HEAD"), cancellable = true)
    private void noway$peekScroll(long window, double xOff, double yOff, CallbackInfo ci) {
        // A zero vertical offset, such as a purely sideways scroll, falls through to vanilla
        // handling.
        if (!ChatPeek.scrolls() || yOff == 0) return;
        ChatPeek.scroll(Minecraft.getInstance(), yOff);
        // Cancelling at HEAD keeps vanilla from also using the same wheel event for the hotbar or
        // the screen.
        ci.cancel();
    }
}
