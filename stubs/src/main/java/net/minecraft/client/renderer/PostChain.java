// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer;

import java.util.List;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;

/** A post-processing effect: passes run in order over the main target. */
public class PostChain {
    private final List<PostPass> passes;
    private int processed;

    public PostChain(List<PostPass> passes) {
        this.passes = List.copyOf(passes);
    }

    /** Runs the passes over the target; there is no GPU, so the picture is left as it is and the run is only counted. */
    public void process(RenderTarget mainTarget, CrossFrameResourcePool resourcePool) {
        processed++;
    }

    /** How many times the chain ran. */
    public int processed() {
        return processed;
    }
}
