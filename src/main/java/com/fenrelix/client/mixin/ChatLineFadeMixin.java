package com.fenrelix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.fenrelix.client.McCompat;
import com.fenrelix.client.SmoothChat;

import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Mixin;

// chat fade per line: scale the text alpha of each accepted chat line by its message's fade
@Mixin(targets = "net.minecraft.client.gui.components.ChatComponent$1")
public abstract class ChatLineFadeMixin {
    /**
     * ChatComponent$1 is an anonymous class, so this target name depends on where that class is
     * declared inside ChatComponent.
     */
    @WrapMethod(method = "accept(Lnet/minecraft/client/multiplayer/chat/GuiMessage$Line;IF)V")
    private void noway$fadeText(GuiMessage.Line line, int index, float alpha, Operation<Void> original) {
        // The vanilla alpha is kept and multiplied by the message's fade, so vanilla's own chat
        // fading still applies on top.
        original.call(line, index, alpha * SmoothChat.alpha(McCompat.parent(line)));
    }
}
