// Stand-in for the game: only what the mod calls.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** One baked face of a model and the material it is drawn with. */
public class BakedQuad {
    private final MaterialInfo materialInfo;

    public BakedQuad(MaterialInfo materialInfo) {
        this.materialInfo = materialInfo;
    }

    public MaterialInfo materialInfo() {
        return materialInfo;
    }

    /** The sprite a face samples and whether the block's tint colour applies to it. */
    public record MaterialInfo(TextureAtlasSprite sprite, boolean isTinted) {
    }
}
