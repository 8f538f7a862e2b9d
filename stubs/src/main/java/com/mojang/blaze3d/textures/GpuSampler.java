// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.textures;

/** Sampling settings of a texture. */
public record GpuSampler(boolean clampToEdge, FilterMode filter) {
}
