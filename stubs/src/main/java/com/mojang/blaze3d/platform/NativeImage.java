// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
