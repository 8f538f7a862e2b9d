/*
 * Replaces the rain and thunder levels for client levels only, returning VisualPack's forced value
 * before vanilla computes its own.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.VisualPack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Overrides the client level's rain and thunder levels when VisualPack forces a value
 *  (a negative value means no override). */
@Mixin(Level.class)
public abstract class WeatherMixin {
    @Inject(method = "getRainLevel(F)F", at = @At("HEAD"), cancellable = true)
    private void noway$rain(float partialTick, CallbackInfoReturnable<Float> cir) {
        // Level is also used on the server side, so this check limits the override to the client's
        // world.
        if (!((Object) this instanceof ClientLevel)) return;
        float forced = VisualPack.rain();
        // Zero is a valid forced value; for example, 0 clears rain. Only negative values fall
        // through to vanilla.
        if (forced >= 0f) cir.setReturnValue(forced);
    }

    /**
     * Same rule as rain, using VisualPack.thunder().
     */
    @Inject(method = "getThunderLevel(F)F", at = @At("HEAD"), cancellable = true)
    private void noway$thunder(float partialTick, CallbackInfoReturnable<Float> cir) {
        if (!((Object) this instanceof ClientLevel)) return;
        float forced = VisualPack.thunder();
        if (forced >= 0f) cir.setReturnValue(forced);
    }
}
