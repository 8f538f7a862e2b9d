// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.textures;

/** A texture's size and format; there is no GPU memory behind it. */
public class GpuTexture implements AutoCloseable {
    private final TextureFormat format;
    private final int width;
    private final int height;

    public GpuTexture(TextureFormat format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public TextureFormat getFormat() {
        return format;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    /** Frees the GPU memory; there is none. */
    @Override
    public void close() {
    }
}
