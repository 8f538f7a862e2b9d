// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

/** Decoded PCM data and its format, ready to be handed to the audio device. */
public class SoundBuffer {
    /**
     * Discards both arguments, unlike the game, which keeps them for upload.
     */
    public SoundBuffer(ByteBuffer data, AudioFormat format) {
    }
}
