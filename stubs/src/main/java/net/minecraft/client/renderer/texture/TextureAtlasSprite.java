// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** One image placed on an atlas texture, as a uv range of that atlas. */
public class TextureAtlasSprite {
    /**
     * The atlas and uv range are dropped here; the game's sprite keeps them.
     */
    public TextureAtlasSprite(Identifier atlasLocation, float u0, float u1, float v0, float v1) {
    }
}
