// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

/** A framebuffer: its size and colour texture. */
public class RenderTarget {
    public int width;
    public int height;
    private GpuTexture colorTexture;

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        if (colorTexture != null) colorTexture.close();
        this.width = width;
        this.height = height;
        // Makes only a colour texture; the game's render target can also have a depth texture.
        this.colorTexture = RenderSystem.getDevice().createTexture("Color", 15, TextureFormat.RGBA8, width, height, 1, 1);
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }
}
