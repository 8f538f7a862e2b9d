// Stand-in for the game: only what the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** One sound file of a sound event, with its pick weight and whether it is streamed. */
public class Sound {
    private final Identifier location;
    private final int weight;
    private final boolean stream;

    /**
     * Only location, weight and stream are kept here, while the game's Sound also carries volume,
     * pitch, type, preload and attenuation distance.
     */
    public Sound(Identifier location, int weight, boolean stream) {
        this.location = location;
        this.weight = weight;
        this.stream = stream;
    }

    /** The resource holding the audio: sounds/<path>.ogg in the same namespace. */
    public Identifier getPath() {
        return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public int getWeight() {
        return weight;
    }

    public boolean shouldStream() {
        return stream;
    }
}
