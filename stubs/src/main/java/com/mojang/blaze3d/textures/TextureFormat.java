// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8
}
