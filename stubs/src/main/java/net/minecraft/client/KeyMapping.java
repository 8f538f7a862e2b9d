// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

public class KeyMapping {
    public static class Category {
    }
}
