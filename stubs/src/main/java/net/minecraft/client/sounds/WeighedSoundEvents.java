// Stand-in for the game: only what the mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/** The sounds of one sound event; a play picks one of them by weight. */
public class WeighedSoundEvents {
    private final Component subtitle;
    /**
     * No method of this class adds to the list, so getSound here always gives null, whereas the
     * game fills it from sounds.json.
     */
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(Identifier location, String subtitleKey) {
        this.subtitle = subtitleKey == null ? null : Component.translatable(subtitleKey);
    }

    /** A sound picked by weight, or null when the event has none. */
    public Sound getSound(RandomSource random) {
        int total = 0;
        for (Sound s : sounds) total += s.getWeight();
        if (total <= 0) return null;
        int pick = random.nextInt(total);
        for (Sound s : sounds) {
            pick -= s.getWeight();
            if (pick < 0) return s;
        }
        return null;
    }

    public Component getSubtitle() {
        return subtitle;
    }
}
