// Stand-in for the game: only what the mod calls.
package net.minecraft.sounds;

/**
 * Only three of the game's sound categories exist here.
 */
public enum SoundSource {
    MASTER,
    MUSIC,
    RECORDS
}
