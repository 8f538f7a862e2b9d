// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.fog;

/** Fog distances (in blocks) for one frame. */
public class FogData {
    public float environmentalStart;
    public float environmentalEnd;
    public float renderDistanceStart;
    public float renderDistanceEnd;
    public float skyEnd;
    public float cloudEnd;
}
