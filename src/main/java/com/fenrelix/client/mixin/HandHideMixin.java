package com.fenrelix.client.mixin;

import com.fenrelix.client.AfkCinema;
import com.fenrelix.client.CinematicRespawn;
import com.fenrelix.client.Emotes;

import net.minecraft.client.renderer.ItemInHandRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides the first-person hand during an emote, the respawn cinematic or the AFK cinema camera. */
@Mixin(ItemInHandRenderer.class)
public abstract class HandHideMixin {

    /**
     * Cancelling at HEAD skips the hand and held item for the whole frame while any of the three
     * holds.
     */
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void noway$noHand(CallbackInfo ci) {
        if (Emotes.active() || CinematicRespawn.hideHand() || AfkCinema.on()) ci.cancel();
    }
}
