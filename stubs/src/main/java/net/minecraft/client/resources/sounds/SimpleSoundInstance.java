// Stand-in for the game: only what the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A one-shot sound: an event played at a volume and pitch. */
public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent event;
    private final SoundSource source;
    private final float volume;

    public SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch) {
        this.event = event;
        this.source = source;
        // Pitch is dropped here; the game's sound instance keeps it and plays at that pitch.
        this.volume = volume;
    }

    @Override
    public Identifier getIdentifier() {
        return event.location();
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    /** A user-interface sound (not placed in the world) at the default UI volume. */
    public static SimpleSoundInstance forUI(Holder<SoundEvent> event, float pitch) {
        return forUI(event.value(), pitch);
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch) {
        return forUI(event, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event, SoundSource.MASTER, volume, pitch);
    }
}
