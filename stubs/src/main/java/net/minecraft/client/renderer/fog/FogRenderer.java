// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;

/** Works out the fog distances for a frame. */
public class FogRenderer {
    /** Plain distance fog: it starts a little inside the render distance and ends at its edge. */
    public FogData setupFog(Camera camera, int renderDistance, DeltaTracker deltaTracker, float darkenWorldAmount,
            ClientLevel level) {
        // Ignores all but render distance; the game's fog also follows fluids and effects.
        float end = renderDistance * 16.0F;
        FogData data = new FogData();
        data.environmentalStart = end;
        data.environmentalEnd = end;
        data.renderDistanceStart = Math.max(0.0F, end - 16.0F);
        data.renderDistanceEnd = end;
        data.skyEnd = end;
        data.cloudEnd = end;
        return data;
    }
}
