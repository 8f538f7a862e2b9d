// Stand-in for the game: only what the mod calls.
package net.minecraft.core;

public class ClientAsset {
    public static class ResourceTexture {
    }
    public interface Texture {
    }
}
