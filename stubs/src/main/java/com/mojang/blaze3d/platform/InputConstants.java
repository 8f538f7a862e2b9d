// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Key {
    }
    public enum Type {
    }
}
