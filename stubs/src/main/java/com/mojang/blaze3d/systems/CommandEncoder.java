// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;

/** Records GPU commands; there is no GPU, so they do nothing. */
public class CommandEncoder {
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel,
            int destX, int destY, int sourceX, int sourceY, int width, int height) {
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
    }
}
