/*
 * Rewrites the window title after vanilla has built it.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.AfkMode;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Swap the "Minecraft …" window title for "No Way …" (or an "AFK ·" title for our afk mode). Client-only. */
@Mixin(Minecraft.class)
public abstract class WindowTitleMixin {

    @Inject(method = "createTitle()Ljava/lang/String;", at = @At("RETURN"), cancellable = true)
    private void noway$title(CallbackInfoReturnable<String> cir) {
        // AFK mode discards the vanilla title completely and shows the user name instead.
        if (AfkMode.ON) {
            cir.setReturnValue("AFK · " + ((Minecraft) (Object) this).getUser().getName());
            return;
        }
        String s = cir.getReturnValue();
        // Only the leading word is replaced, so "Minecraft X" becomes "No Way X". A null title, or
        // one not starting with that word, passes through unchanged.
        if (s != null && s.startsWith("Minecraft")) {
            cir.setReturnValue("No Way" + s.substring("Minecraft".length()));
        }
    }
}
