// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The textures in use, by id. */
public class TextureManager implements AutoCloseable {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    /** Registers the texture under the id; a texture already there is closed. */
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byPath.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** The registered texture, or null when none is registered under the id. */
    public AbstractTexture getTexture(Identifier id) {
        // The game loads a missing texture from resources instead of giving null.
        return byPath.get(id);
    }

    /** Drops and closes the texture registered under the id, if any. */
    public void release(Identifier id) {
        AbstractTexture old = byPath.remove(id);
        if (old != null) old.close();
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
