/*
 * Builds a sound engine over the started host, turns the soundmixer module on, and checks its
 * effects through the engine: a set volume scales calculateVolume, muting gives zero, and play
 * records the sound id. The mixer's volumes, mute set and enabled flag are static shared state, so
 * all three are restored in finally.
 */
package net.minecraft.client.sounds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrelix.client.Modules;
import com.fenrelix.client.SoundMixer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** The sound mixer on the game's sound engine: in the stand-in's package to reach the engine's volume. */
class SoundMixerJoinTest {

    @Test
    void mixerSetsASoundsVolumeAndListsItAsPlayed() {
        Minecraft mc = Host.start();
        Identifier cow = Identifier.fromNamespaceAndPath("minecraft", "entity.cow.ambient");
        SoundManager sounds = new SoundManager();
        SoundEngine engine = new SoundEngine(sounds, mc.options, new SoundBufferLibrary(mc.getResourceManager()));
        SimpleSoundInstance moo = new SimpleSoundInstance(SoundEvent.createVariableRangeEvent(cow), SoundSource.MASTER, 0.8f, 1f);
        Modules.Module mixer = Modules.byId("soundmixer");
        // Kept so that finally restores the flag that other tests expect.
        boolean was = mixer.enabled;
        try {
            mixer.enabled = true;
            // Baseline with no volume set for the cow, so the 0.5 factor alone explains the next
            // change: a plain 0.8 should then read 0.4.
            float plain = engine.calculateVolume(moo);
            SoundMixer.setVol(cow.toString(), 0.5f);
            assertEquals(plain * 0.5f, engine.calculateVolume(moo), 1e-6f);
            SoundMixer.MUTED.add(cow.toString());
            assertEquals(0f, engine.calculateVolume(moo));

            // Muted sounds still show first in the mixer's recent list, so they can be found again.
            engine.play(moo);
            assertEquals(cow.toString(), SoundMixer.recent().get(0));
        } finally {
            // Runs even when an assertion fails, so a muted cow or a halved volume never leaks
            // into later tests.
            SoundMixer.MUTED.remove(cow.toString());
            SoundMixer.setVol(cow.toString(), 1f);
            mixer.enabled = was;
        }
    }
}
