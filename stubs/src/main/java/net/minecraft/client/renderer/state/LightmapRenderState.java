// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.state;

import org.joml.Vector3f;

/** The inputs of the lightmap texture for one frame. */
public class LightmapRenderState {
    public boolean needsUpdate;
    public Vector3f ambientColor = new Vector3f();
    public float skyFactor;
    public float blockFactor;
    public float nightVisionEffectIntensity;
    public Vector3f nightVisionColor = new Vector3f(1.0F, 1.0F, 1.0F);
}
