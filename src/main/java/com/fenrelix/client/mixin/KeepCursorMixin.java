package com.fenrelix.client.mixin;

import com.fenrelix.client.KeepCursor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keep cursor: when the mouse is released from a grab, the cursor is moved to the position
 * {@link KeepCursor} restores instead of where vanilla puts it.
 */
@Mixin(MouseHandler.class)
public abstract class KeepCursorMixin implements KeepCursor.Pos {

    @Shadow private double xpos;
    @Shadow private double ypos;
    @Shadow private boolean mouseGrabbed;
    @Shadow @Final private Minecraft minecraft;
    @Unique private boolean noway$wasGrabbed;

    @Inject(method = "releaseMouse", at = @At("HEAD"))
    private void noway$keepHead(CallbackInfo ci) {
        // Records the grab state before vanilla's release changes it.
        this.noway$wasGrabbed = this.mouseGrabbed;
    }

    @Inject(method = "releaseMouse", at = @At("RETURN"))
    private void noway$keepCursor(CallbackInfo ci) {
        if (!this.noway$wasGrabbed || this.mouseGrabbed) return; // only when this call released a grabbed mouse
        double[] p = KeepCursor.restore();
        // Null means there is nothing to restore, and vanilla's position stays.
        if (p == null) return;
        // The stored position is set with the real cursor so the two agree on the next mouse
        // update.
        this.xpos = p[0];
        this.ypos = p[1];
        GLFW.glfwSetCursorPos(this.minecraft.getWindow().handle(), p[0], p[1]);
    }

    /**
     * Moves only the stored position, not the system cursor.
     */
    @Override public void noway$put(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
