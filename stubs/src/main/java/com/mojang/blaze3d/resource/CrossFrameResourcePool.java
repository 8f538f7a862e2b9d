// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.resource;

/** Keeps render resources across frames; nothing is pooled here. */
public class CrossFrameResourcePool {
}
