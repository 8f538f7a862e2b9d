/*
 * Guards vanilla's Screenshot.grab call inside KeyboardHandler.keyPress. ScreenshotPlus.onKey runs
 * first at that point, and the grab happens only when onKey did not take the key.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.ScreenshotPlus;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Screenshot+: the screenshot key takes its own capture instead of vanilla's while the module is on. */
@Mixin(KeyboardHandler.class)
public abstract class ScreenshotKeyMixin {
    /**
     * onKey is reached only where keyPress would take a screenshot; it gets Minecraft through
     * getInstance, and the directory, target and callback vanilla prepared go unused when it takes
     * the key.
     */
    @WrapWithCondition(method = "keyPress", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Screenshot;grab(Ljava/io/File;Lcom/mojang/blaze3d/pipeline/RenderTarget;Ljava/util/function/Consumer;)V"))
    private boolean noway$screenshot(File dir, RenderTarget target, Consumer<Component> done) {
        // onKey returns true when it took the key; vanilla's capture then does not run.
        return !ScreenshotPlus.onKey(Minecraft.getInstance());
    }
}
