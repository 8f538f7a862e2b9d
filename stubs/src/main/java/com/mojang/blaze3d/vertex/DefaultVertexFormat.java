// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
