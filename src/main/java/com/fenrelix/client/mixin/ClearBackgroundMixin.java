package com.fenrelix.client.mixin;

import com.fenrelix.client.Modules;

import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// removes the text background for chat and name tags when the matching module is on.
// other callers of the background options are unaffected.
@Mixin(Options.class)
public abstract class ClearBackgroundMixin {
    // walk the stack for the first minecraft client caller and gate by what drew, so the chat module and the
    // nametag module clear independently.
    private static boolean noway$clear() {
        boolean chat = Modules.byId("clearchat").active(), tag = Modules.byId("clearnametag").active();
        // Returning early when both modules are off skips the stack walk, which runs on every
        // background query.
        if (!chat && !tag) return false;
        // Frames from Options itself are skipped so the first match is the code that asked; with
        // no client caller, the method returns false below.
        String who = StackWalker.getInstance().walk(s -> s.map(StackWalker.StackFrame::getClassName)
            .filter(n -> n.startsWith("net.minecraft.client.") && !n.equals("net.minecraft.client.Options"))
            .findFirst().orElse(""));
        // chat is drawn from ChatComponent or ChatScreen
        if (who.contains("ChatComponent") || who.contains("ChatScreen")) return chat;
        if (who.contains(".renderer.")) return tag; // name tag background
        // Any other caller keeps the vanilla background.
        return false;
    }

    /**
     * All three background getters share one gate, so opacity and colour are cleared together for
     * the same caller.
     */
    @Inject(method = "getBackgroundOpacity(F)F", at = @At("HEAD"), cancellable = true)
    private void noway$op(float f, CallbackInfoReturnable<Float> cir) {
        if (noway$clear()) cir.setReturnValue(0f);
    }

    @Inject(method = "getBackgroundColor(F)I", at = @At("HEAD"), cancellable = true)
    private void noway$col(float f, CallbackInfoReturnable<Integer> cir) {
        if (noway$clear()) cir.setReturnValue(0);
    }

    @Inject(method = "getBackgroundColor(I)I", at = @At("HEAD"), cancellable = true)
    private void noway$col2(int c, CallbackInfoReturnable<Integer> cir) {
        if (noway$clear()) cir.setReturnValue(0);
    }
}
