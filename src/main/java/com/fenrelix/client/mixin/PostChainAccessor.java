/*
 * Mixin accessor interface that exposes a PostChain's private list of passes, so callers can reach
 * each PostPass it runs.
 */
package com.fenrelix.client.mixin;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a PostChain's passes. */
@Mixin(PostChain.class)
public interface PostChainAccessor {
    @Accessor("passes") List<PostPass> noway$passes();
}
