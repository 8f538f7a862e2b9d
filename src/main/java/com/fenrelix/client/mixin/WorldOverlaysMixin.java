/*
 * Appends the mod's overlays after DebugRenderer has emitted the frame's own gizmos, handing
 * WorldOverlays the client and the camera position the frame uses.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.WorldOverlays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.debug.DebugRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the mod's world overlays to the frame's gizmos: chunk grid, spawn light, tree spots, waypoints and boxes. */
@Mixin(DebugRenderer.class)
public abstract class WorldOverlaysMixin {

    /** TAIL, after the game's own debug gizmos of the frame. */
    @Inject(method = "emitGizmos(DDDF)V", at = @At("TAIL"))
    private void noway$overlays(double camX, double camY, double camZ, float partialTick, CallbackInfo ci) {
        // Only the camera coordinates go on; the partial tick is not forwarded, so WorldOverlays
        // works from the positions it reads itself.
        WorldOverlays.emit(Minecraft.getInstance(), camX, camY, camZ);
    }
}
