// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
    public interface CustomGeometryRenderer {
    }
}
