// Stand-in for the game: only what the mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Starts sounds: picks the file of each sound's event, works out its volume and fetches its audio.
 * There is no audio device, so nothing is heard.
 */
public class SoundEngine {
    private final SoundManager soundManager;
    private final Options options;
    private final SoundBufferLibrary soundBuffers;
    private final RandomSource random = RandomSource.create();

    public SoundEngine(SoundManager soundManager, Options options, SoundBufferLibrary soundBuffers) {
        this.soundManager = soundManager;
        this.options = options;
        this.soundBuffers = soundBuffers;
    }

    /** Unknown events and sounds at no volume are skipped. */
    public void play(SoundInstance sound) {
        WeighedSoundEvents events = soundManager.getSoundEvent(sound.getIdentifier());
        if (events == null) return;
        Sound file = events.getSound(random);
        if (file == null) return;
        if (calculateVolume(sound) <= 0.0F) return;
        // Only the whole-file buffer is asked for and nothing is heard, and the file's stream flag
        // is ignored, whereas the game streams such files instead of loading them whole.
        soundBuffers.getCompleteBuffer(file.getPath());
    }

    /** The sound's own volume times its category's slider. */
    float calculateVolume(SoundInstance sound) {
        return Mth.clamp(sound.getVolume() * options.getSoundSourceVolume(sound.getSource()), 0.0F, 1.0F);
    }
}
