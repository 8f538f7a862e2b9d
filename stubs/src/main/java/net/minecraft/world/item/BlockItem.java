// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

/** An item that places a block; its translation key is the block's. */
public class BlockItem extends Item {
    public BlockItem(Identifier id, int maxStackSize) {
        super(id, maxStackSize, 0, Rarity.COMMON);
    }

    @Override
    public String getDescriptionId() {
        // Built from the item id, not a block.
        return "block." + super.getDescriptionId().substring("item.".length());
    }
}
