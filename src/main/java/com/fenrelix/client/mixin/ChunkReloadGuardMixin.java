package com.fenrelix.client.mixin;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class ChunkReloadGuardMixin {
    /**
     * Starts at 0, so the first reload after launch always passes.
     */
    @Unique private static long noway$lastReload;

    // F3 + A chunk reload: key repeats are dropped and at most one reload passes every 2 seconds
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true, require = 0)
    private void noway$guardReload(long window, int action, KeyEvent e, CallbackInfo ci) {
        // 65 is GLFW's key code for A, and action 0 is a release, which never triggers a reload.
        if (e.key() != GLFW.GLFW_KEY_A || action == GLFW.GLFW_RELEASE) return;
        // only guard while F3 is held
        if (GLFW.glfwGetKey(window, GLFW.GLFW_KEY_F3) != GLFW.GLFW_PRESS) return;
        long now = System.currentTimeMillis();
        // Action 2 is a key repeat. Presses at 0 ms and 1500 ms let only the first one through; a
        // press at 2000 ms passes and restarts the window.
        if (action == GLFW.GLFW_REPEAT || now - noway$lastReload < 2000) ci.cancel();
        else noway$lastReload = now;
    }
}
