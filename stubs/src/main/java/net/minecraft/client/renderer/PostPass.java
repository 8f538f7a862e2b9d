// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.buffers.GpuBuffer;

/** One full-screen pass of a post chain, with its own uniform blocks by name. */
public class PostPass {
    private final Map<String, GpuBuffer> customUniforms;

    public PostPass(Map<String, GpuBuffer> customUniforms) {
        this.customUniforms = new HashMap<>(customUniforms);
    }
}
