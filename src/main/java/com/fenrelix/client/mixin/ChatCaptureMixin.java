package com.fenrelix.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.fenrelix.client.ChatHistory;
import com.fenrelix.client.ChatIncoming;
import com.fenrelix.client.ChatPeek;
import com.fenrelix.client.ChatSearch;
import com.fenrelix.client.ChatWindows;
import com.fenrelix.client.Highlights;
import com.fenrelix.client.McCompat;
import com.fenrelix.client.Modules;
import com.fenrelix.client.SmoothChat;
import com.fenrelix.client.StackDupes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Chat hooks: incoming message routing, history limit, Chat Peek, per-line fading and highlights,
 * and Chat Windows placement.
 */
@Mixin(ChatComponent.class)
public abstract class ChatCaptureMixin {

    /** Route every chat message through ChatIncoming, which is handed the vanilla call to run. */
    @WrapMethod(method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;Lnet/minecraft/client/multiplayer/chat/GuiMessageSource;Lnet/minecraft/client/multiplayer/chat/GuiMessageTag;)V")
    private void noway$incoming(Component c,
                                MessageSignature sig,
                                GuiMessageSource src,
                                GuiMessageTag tag,
                                Operation<Void> original) {
        // ChatIncoming decides whether to call original; if it never does, vanilla adds nothing to
        // the chat.
        ChatIncoming.handle((ChatComponent) (Object) this, c, sig, src, tag, original);
    }

    /** Replace vanilla's 100-message cap with ChatHistory's limit. */
    @ModifyConstant(method = {"addMessageToQueue(Lnet/minecraft/client/multiplayer/chat/GuiMessage;)V",
                              "addMessageToDisplayQueue(Lnet/minecraft/client/multiplayer/chat/GuiMessage;)V"},
                    constant = @Constant(intValue = 100))
    private int noway$historyLimit(int vanilla) {
        // Every literal 100 in both methods is replaced, so the full history and the display list
        // share one limit.
        return ChatHistory.limit();
    }

    /** Reset chat window and duplicate-stack state when the chat is cleared. */
    @Inject(method = "clearMessages(Z)V", at = @At("HEAD"))
    private void noway$clear(boolean history, CallbackInfo ci) {
        ChatWindows.clear();
        StackDupes.reset();
    }

    /** Chat Peek: render the background display mode as foreground while peeking. */
    @ModifyVariable(method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/gui/Font;IIILnet/minecraft/client/gui/components/ChatComponent$DisplayMode;Z)V",
            at = @At("HEAD"), argsOnly = true)
    private ChatComponent.DisplayMode noway$peekMode(ChatComponent.DisplayMode mode) {
        // Only BACKGROUND is promoted; other modes pass through unchanged.
        return (mode == ChatComponent.DisplayMode.BACKGROUND && ChatPeek.peeking())
            ? ChatComponent.DisplayMode.FOREGROUND : mode;
    }

    /** Chat Peek: report the focused chat height while peeking. */
    @Inject(method = "getHeight()I", at = @At("HEAD"), cancellable = true)
    private void noway$peekHeight(CallbackInfoReturnable<Integer> cir) {
        if (ChatPeek.peeking()) {
            // Uses the focused-height option, so the peeked chat is as tall as an open chat
            // screen.
            cir.setReturnValue(ChatComponent.getHeight(
                Minecraft.getInstance().options.chatHeightFocused().get()));
        }
    }

    /** Per-line background: alpha scaled by SmoothChat's fade, then the message's highlight colour (if any). */
    @WrapMethod(method = "lambda$extractRenderState$1(IILnet/minecraft/client/gui/components/ChatComponent$ChatGraphicsAccess;IFLnet/minecraft/client/multiplayer/chat/GuiMessage$Line;IF)V")
    private static void noway$fadeBox(int bottom, int entryH, ChatComponent.ChatGraphicsAccess gfx, int width, float bg, GuiMessage.Line line, int i, float alpha, Operation<Void> original) {
        // The vanilla line gets the faded alpha, and the highlight uses the same product so both
        // fade together.
        original.call(bottom, entryH, gfx, width, bg, line, i, alpha * SmoothChat.alpha(McCompat.parent(line)));
        // overlay the line's highlight colour over the drawn line
        int hc = Highlights.lineColor(McCompat.parent(line), alpha * SmoothChat.alpha(McCompat.parent(line)));
        if (hc != 0) {
            // Row i sits i lines above bottom. Example: bottom 100, entryH 9, i 2 fills y 73 to
            // 82, from 4 left of the line to 8 past its width.
            int y1 = bottom - i * entryH;
            gfx.fill(-4, y1 - entryH, width + 8, y1, hc);
        }
    }

    /**
     * Hide vanilla chat while searching, or while the "chatwin" module hides it and the chat screen is
     * closed; otherwise translate to the Chat Windows origin and apply SmoothChat's line offset.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/gui/Font;IIILnet/minecraft/client/gui/components/ChatComponent$DisplayMode;Z)V", at = @At("HEAD"), cancellable = true)
    private void noway$hide(GuiGraphicsExtractor graphics, Font font, int xm, int ym, int tick,
                            ChatComponent.DisplayMode mode, boolean focused, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        boolean typing = mc.screen instanceof ChatScreen;
        // Cancelling here happens before the push, so both flags stay false and the RETURN hook
        // undoes nothing.
        if (ChatSearch.active() || (ChatWindows.hideVanilla && Modules.byId("chatwin").active() && !typing)) { ci.cancel(); return; }

        graphics.pose().pushMatrix();
        graphics.pose().translate(ChatWindows.vx, ChatWindows.vy);
        // The flags record what was set up, so the RETURN hook undoes exactly that; they belong to
        // this component instance.
        pushed = true;

        // SmoothChat: shift the lines by the fractional-line offset, scissored at the bottom of the chat area
        ChatComponentAccessor ca = (ChatComponentAccessor) this;
        float off = (typing && ca.noway$scroll() > 0) ? 0f : SmoothChat.offsetLines(); // no offset while typing and scrolled
        if (off > 0.01f) {
            double sc = ca.noway$scale();
            // Snaps the bottom edge to whole scaled lines. Example: guiHeight 240 at scale 0.5
            // gives floor(200 / 0.5) * 0.5 = 200.
            int bottom = (int) Math.ceil(Math.floor((graphics.guiHeight() - 40) / sc) * sc);
            // Wide and tall bounds, so only the bottom edge clips lines shifted below the chat
            // area.
            graphics.enableScissor(-50, -10000, graphics.guiWidth() + 50, bottom);
            scissorOn = true;
            // Offset in lines × line height × scale. Example: 0.5 lines at 9 px and scale 1 moves
            // 4.5 down.
            graphics.pose().translate(0f, (float) (off * ca.noway$lineHeight() * sc));
        }
    }

    @Unique private boolean pushed;
    @Unique private boolean scissorOn;

    /** Undo the scissor and matrix push at the end of the vanilla extractRenderState. */
    @Inject(method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/gui/Font;IIILnet/minecraft/client/gui/components/ChatComponent$DisplayMode;Z)V", at = @At("RETURN"))
    private void noway$pop(GuiGraphicsExtractor graphics, Font font, int xm, int ym, int tick,
                           ChatComponent.DisplayMode mode, boolean focused, CallbackInfo ci) {
        // The scissor is disabled before the pop, reversing the order they were set up.
        if (scissorOn) { scissorOn = false; graphics.disableScissor(); }
        if (pushed) { pushed = false; graphics.pose().popMatrix(); }
    }
}
