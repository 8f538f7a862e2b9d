/*
 * Mixin accessor that exposes a PostPass's private map of custom uniform buffers, keyed by uniform
 * name, to outside code.
 */
package com.fenrelix.client.mixin;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.Map;

import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PostPass.class)
public interface PostPassAccessor {
    @Accessor("customUniforms") Map<String, GpuBuffer> noway$customUniforms();
}
