// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.buffers;

/** A buffer's size; there is no GPU memory behind it. */
public class GpuBuffer implements AutoCloseable {
    private final long size;

    public GpuBuffer(long size) {
        this.size = size;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }

    /**
     * Does nothing here; the game's buffer frees its device memory on close.
     */
    @Override
    public void close() {
    }
}
