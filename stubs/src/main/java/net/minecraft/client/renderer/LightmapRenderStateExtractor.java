// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.LightmapRenderState;

/** Fills the lightmap inputs for a frame: plain daylight in a world, nothing outside one. */
public class LightmapRenderStateExtractor {
    public void extract(LightmapRenderState state, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        state.needsUpdate = mc.level != null;
        if (!state.needsUpdate) return;
        state.ambientColor.set(0.0F, 0.0F, 0.0F);
        state.skyFactor = 1.0F;
        state.blockFactor = 1.0F;
        state.nightVisionEffectIntensity = 0.0F;
    }
}
