package com.fenrelix.client.mixin;

import com.fenrelix.client.Modules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.world.effect.MobEffects;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Full brightness through the vanilla lightmap: after the real {@code extract} has run, its output is
 * overridden with full ambient, sky and block light, and a white night-vision blend.
 *
 * The lightmap texture is only rewritten when {@code needsUpdate} is set, so a few forced updates follow
 * every switch of the module (or of darkness/blindness) to let the lightmap settle either way.
 */
@Mixin(LightmapRenderStateExtractor.class)
public abstract class FullbrightMixin {

    /** The last seen active state, and how many frames of forced updates are still owed after a switch. */
    private static boolean noway$wasActive;
    private static int noway$refresh;

    /**
     * Runs at RETURN so vanilla has already filled the state; the writes below replace its values
     * for this frame.
     */
    @Inject(method = "extract(Lnet/minecraft/client/renderer/state/LightmapRenderState;F)V", at = @At("RETURN"))
    private void noway$fullbright(LightmapRenderState state, float partialTick, CallbackInfo ci) {
        // The player is null outside a world; then no effect counts and the module alone decides.
        LocalPlayer p = Minecraft.getInstance().player;
        boolean effect = p != null
                && (p.getEffectBlendFactor(MobEffects.DARKNESS, partialTick) > 0f
                || p.getEffectBlendFactor(MobEffects.BLINDNESS, partialTick) > 0f);
        // Darkness and blindness take precedence over fullbright.
        boolean active = Modules.byId("fullbright").active() && !effect;

        // Force a few lightmap updates after every switch, both ways.
        if (active != noway$wasActive) {
            noway$wasActive = active;
            // Four forced frames after each switch. While active, every frame forces an update
            // anyway, so the countdown mostly matters after switching off or when darkness starts.
            noway$refresh = 4;
        }
        if (noway$refresh > 0) {
            noway$refresh--;
            state.needsUpdate = true;
        }
        if (!active) return;

        // The lightmap is rewritten every frame while active, not just when vanilla asks.
        state.needsUpdate = true;
        state.ambientColor = new Vector3f(1f, 1f, 1f);
        state.skyFactor = 1f;
        state.blockFactor = 1f;
        // Night vision blends the lightmap towards nightVisionColor; with white it only raises brightness.
        state.nightVisionEffectIntensity = 1f;
        state.nightVisionColor = new Vector3f(1f, 1f, 1f);
    }
}
