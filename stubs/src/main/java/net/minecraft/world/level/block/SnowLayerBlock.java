// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.block;

public class SnowLayerBlock extends Block {
    public SnowLayerBlock(String id, Properties props) {
        // Always one layer here.
        super(id, props.shape(box(0, 0, 0, 16, 2, 16)));
    }
}
