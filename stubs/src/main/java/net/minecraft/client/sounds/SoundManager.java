// Stand-in for the game: only what the mod calls.
package net.minecraft.client.sounds;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** The known sound events, by id. Plays go to the sound engine; there is no audio device. */
public class SoundManager {
    private final Map<Identifier, WeighedSoundEvents> registry = new LinkedHashMap<>();
    /** Made on the first play, from the game's options and resources. */
    private SoundEngine soundEngine;

    /** Knows the game's sound events (no sound files stand behind them here). */
    public SoundManager() {
        for (SoundEvent event : BuiltInRegistries.SOUND_EVENT)
            registry.put(event.location(), new WeighedSoundEvents(event.location(), null));
    }

    public Collection<Identifier> getAvailableSounds() {
        return Collections.unmodifiableSet(registry.keySet());
    }

    /** The event's sounds, or null when the id is unknown. */
    public WeighedSoundEvents getSoundEvent(Identifier id) {
        return registry.get(id);
    }

    public void play(SoundInstance sound) {
        if (soundEngine == null) {
            Minecraft mc = Minecraft.getInstance();
            soundEngine = new SoundEngine(this, mc.options, new SoundBufferLibrary(mc.getResourceManager()));
        }
        soundEngine.play(sound);
    }
}
