/*
 * Hooks each played sound twice: at the start of play it tells SoundMixer the sound's identifier,
 * and when vanilla works out a volume it scales the result by SoundMixer's factor for that
 * identifier. The per-sound factor is the only volume change; vanilla's own calculation stays in
 * place before it.
 */
package com.fenrelix.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.fenrelix.client.SoundMixer;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The sound mixer on every sound played: its volume, its place in the recent list, its replacement. */
@Mixin(SoundEngine.class)
public abstract class SoundMixerEngineMixin {

    /**
     * HEAD: the sound is named for the buffer lookup that follows on this thread, and listed as
     * played even when it turns out muted, so it can be found in the mixer and turned up again.
     */
    @Inject(method = "play(Lnet/minecraft/client/resources/sounds/SoundInstance;)V", at = @At("HEAD"))
    private void noway$playing(SoundInstance sound, CallbackInfo ci) {
        // Called before played so the name is set before anything in play can trigger the buffer
        // lookup.
        SoundMixer.playing(sound.getIdentifier());
        SoundMixer.played(sound.getIdentifier());
    }

    /** A factor of 0 makes the sound silent, so vanilla skips it. */
    @ModifyReturnValue(method = "calculateVolume(Lnet/minecraft/client/resources/sounds/SoundInstance;)F",
            at = @At("RETURN"))
    private float noway$volume(float volume, SoundInstance sound) {
        // Multiplies rather than replaces, so vanilla's category and distance handling is kept;
        // for example 0.8 from vanilla with a factor of 0.5 gives 0.4.
        return volume * SoundMixer.factor(sound.getIdentifier());
    }
}
