// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.textures;

/** A view of a texture, as bound for sampling. */
public class GpuTextureView implements AutoCloseable {
    public GpuTextureView(GpuTexture texture) {
    }

    @Override
    public void close() {
    }
}
