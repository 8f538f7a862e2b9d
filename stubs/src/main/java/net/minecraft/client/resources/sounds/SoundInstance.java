// Stand-in for the game: only what the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/** Something the sound manager can play. */
public interface SoundInstance {
    /** The id of the sound event played. */
    Identifier getIdentifier();

    SoundSource getSource();

    float getVolume();
}
