// Stand-in for the game: only what the mod calls.
package net.minecraft.client.resources.sounds;

/** Something the sound manager can play. */
public interface SoundInstance {
}
