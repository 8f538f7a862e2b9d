// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.block;

public class EnderChestBlock extends Block {
    public EnderChestBlock(String id, Properties props) {
        // The game's ender chest also has facing.
        super(id, props.shape(box(1, 0, 1, 15, 14, 15)));
    }
}
