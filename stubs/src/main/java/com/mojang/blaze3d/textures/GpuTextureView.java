// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.textures;

/** A view of a texture, as bound for sampling. */
public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    @Override
    public void close() {
    }
}
