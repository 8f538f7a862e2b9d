// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/** One baked piece of a block model: its quads facing each side. */
public interface BlockStateModelPart {
    List<BakedQuad> getQuads(Direction side);
}
