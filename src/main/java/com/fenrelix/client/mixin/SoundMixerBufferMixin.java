/*
 * When a replacement exists, SoundMixer's own buffer answers a buffer request before the vanilla
 * library is consulted; otherwise the vanilla path runs unchanged. override() takes no location,
 * so which sound is being loaded rests on state SoundMixer holds, such as the name
 * SoundMixerEngineMixin passes to playing() at the head of play on the same thread.
 */
package com.fenrelix.client.mixin;

import com.mojang.blaze3d.audio.SoundBuffer;
import com.fenrelix.client.SoundMixer;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands out the user's own audio for a sound the mixer replaces. */
@Mixin(SoundBufferLibrary.class)
public abstract class SoundMixerBufferMixin {

    /**
     * HEAD, before the vanilla cache: the replacement is never cached under the vanilla file, so
     * removing it brings the vanilla sound back at once.
     */
    @Inject(method = "getCompleteBuffer(Lnet/minecraft/resources/Identifier;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"), cancellable = true)
    private void noway$override(Identifier location, CallbackInfoReturnable<CompletableFuture<SoundBuffer>> cir) {
        // Null means no replacement, so the method falls through to the vanilla lookup and cache.
        SoundBuffer own = SoundMixer.override();
        // An already-completed future lets callers take the buffer at once; setting the return
        // value also cancels the rest of the vanilla method.
        if (own != null) cir.setReturnValue(CompletableFuture.completedFuture(own));
    }
}
