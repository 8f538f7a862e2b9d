/*
 * Wraps the single chat clear that runs while the game disconnects from a world, and skips that
 * clear when ChatHistory says the chat should be kept. Otherwise the original call runs with the
 * same arguments, so the history flag the game passes is preserved.
 */
package com.fenrelix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.fenrelix.client.ChatHistory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Longer History's "Keep when leaving": the chat is not cleared as the world is left. */
@Mixin(Minecraft.class)
public abstract class ChatKeepMixin {
    @WrapOperation(method = "disconnectFromWorld(Lnet/minecraft/network/chat/Component;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/components/ChatComponent;clearMessages(Z)V"))
    private void noway$keep(ChatComponent chat, boolean history, Operation<Void> original) {
        // Only this call site is wrapped. Chat clears anywhere else in the game still happen as
        // usual.
        if (!ChatHistory.keepOnLeave()) original.call(chat, history);
    }
}
