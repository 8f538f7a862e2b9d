// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

/** Creates GPU objects; they only keep their sizes and labels. */
public class GpuDevice {
    /**
     * Ignores label, usage, layers and mip levels, which the game uses to allocate GPU storage.
     */
    public GpuTexture createTexture(String label, int usage, TextureFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        return new GpuTexture(format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(data.remaining());
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
