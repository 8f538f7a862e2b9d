// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.audio;

public class SoundBuffer {
}
