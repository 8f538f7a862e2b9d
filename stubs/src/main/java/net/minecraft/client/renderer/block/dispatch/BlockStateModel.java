// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.util.RandomSource;

/** The baked model of a block state: the parts picked for a random seed and the particle material. */
public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> output);

    BakedQuad.MaterialInfo particleMaterial();
}
