/*
 * Animates the chat screen's entry. init records a timestamp, and every draw wraps the screen's
 * own rendering in a translated pose whose y offset SmoothChat.inputOffset derives from that
 * timestamp.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.SmoothChat;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Smooth Chat: the chat input bar slides up into place when the chat opens. */
@Mixin(ChatScreen.class)
public abstract class SmoothInputMixin {
    /** When this chat screen was laid out; a resize lays it out again and replays the slide. */
    @Unique private long noway$openedAt;

    @Inject(method = "init()V", at = @At("TAIL"))
    private void noway$opened(CallbackInfo ci) {
        // Wall-clock milliseconds, so the slide's timing does not depend on frame rate or game
        // ticks.
        noway$openedAt = System.currentTimeMillis();
    }

    /** The screen's own drawing (the bar and the input) moves down by the eased offset. */
    @WrapMethod(method = "extractRenderState")
    private void noway$slide(GuiGraphicsExtractor g, int mx, int my, float dt, Operation<Void> original) {
        // Pushed before translating, so the pop undoes the offset and it does not carry into later
        // drawing.
        g.pose().pushMatrix();
        g.pose().translate(0f, SmoothChat.inputOffset(noway$openedAt));
        try {
            original.call(g, mx, my, dt);
        } finally {
            // In finally, so a draw that throws still pops the matrix and leaves the pose stack
            // balanced.
            g.pose().popMatrix();
        }
    }
}
