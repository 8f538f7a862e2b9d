// Stand-in for the game: only what the mod calls.
package net.minecraft.client.sounds;

/** Background music. Nothing plays here. */
public class MusicManager {
    /** The translation key of the playing track, or null when none plays. */
    public String getCurrentMusicTranslationKey() { return null; }
}
