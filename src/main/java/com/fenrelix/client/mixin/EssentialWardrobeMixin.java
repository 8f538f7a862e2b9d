/*
 * As a pseudo mixin with require set to zero, it applies only when Essential's class and method
 * exist, and is skipped otherwise. The screen class argument is captured as a local to decide
 * whether to swap screens.
 */
package com.fenrelix.client.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.fenrelix.client.DailyShopScreen;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// when Essential's GuiUtil.openScreen is asked for the Wardrobe, open our shop screen instead
@Pseudo
@Mixin(targets = "gg.essential.util.GuiUtil", remap = false)
public abstract class EssentialWardrobeMixin {
    @Inject(method = "openScreen(Ljava/lang/Class;Lkotlin/jvm/functions/Function0;Z)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void noway$store(CallbackInfo ci, @Local(argsOnly = true) Class<?> type) {
        // A null class or any other screen type falls through to Essential's own handling.
        if (type == null || !type.getName().equals("gg.essential.gui.wardrobe.Wardrobe")) return;
        ci.cancel();
        Minecraft mc = Minecraft.getInstance();
        // The replacement screen is queued on the client thread through execute and gets the
        // current screen as its parent.
        mc.execute(() -> mc.setScreen(new DailyShopScreen(mc.screen)));
    }
}
