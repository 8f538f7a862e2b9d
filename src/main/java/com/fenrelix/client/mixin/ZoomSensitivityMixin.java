package com.fenrelix.client.mixin;

import com.fenrelix.client.FreeCam;
import com.fenrelix.client.Modules;
import com.fenrelix.client.Perspective;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(MouseHandler.class)
public abstract class ZoomSensitivityMixin {

    /** Routes mouse turns to FreeCam or Perspective while either is active; otherwise divides the
     *  turn by the current zoom factor before turning the player. */
    @Redirect(
            method = "turnPlayer(D)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private void noway$turn(LocalPlayer player, double dx, double dy) {
        // FreeCam is checked before Perspective, so it wins when both are active. In either case
        // the player does not turn.
        if (FreeCam.active) {
            FreeCam.turn(dx, dy);
            return;
        }
        if (Perspective.active) {
            Perspective.turn(dx, dy);
            return;
        }
        // At zoom 4, a turn of 20 becomes 5. Factors of 1 or less leave the turn unchanged.
        var zoom = Modules.zoomNow();
        if (zoom > 1.0f) { dx /= zoom; dy /= zoom; }   // zoom divides turn sensitivity
        player.turn(dx, dy);
    }
}
