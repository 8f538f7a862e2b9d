// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register(new Block("air", Block.Properties.of().air()));
    public static final Block STONE = register(new Block("stone", Block.Properties.of().strength(1.5F, 6.0F)
            .requiresCorrectToolForDrops().mapColor(MapColor.STONE).tags(BlockTags.MINEABLE_WITH_PICKAXE)));
    public static final Block COBBLESTONE = register(new Block("cobblestone", Block.Properties.of().strength(2.0F, 6.0F)
            .requiresCorrectToolForDrops().mapColor(MapColor.STONE).tags(BlockTags.MINEABLE_WITH_PICKAXE)));
    public static final Block STONE_BRICKS = register(new Block("stone_bricks", Block.Properties.of().strength(1.5F, 6.0F)
            .requiresCorrectToolForDrops().mapColor(MapColor.STONE).tags(BlockTags.MINEABLE_WITH_PICKAXE)));
    public static final Block OAK_PLANKS = register(new Block("oak_planks", Block.Properties.of().strength(2.0F, 3.0F)
            .mapColor(MapColor.WOOD).tags(BlockTags.MINEABLE_WITH_AXE)));
    /**
     * A plain block here; the game's log also has an axis property.
     */
    public static final Block OAK_LOG = register(new Block("oak_log", Block.Properties.of().strength(2.0F, 2.0F)
            .mapColor(MapColor.WOOD).tags(BlockTags.MINEABLE_WITH_AXE)));
    /**
     * Always a bottom slab here; the game's slab also has top and double types.
     */
    public static final Block OAK_SLAB = register(new Block("oak_slab", Block.Properties.of().strength(2.0F, 3.0F)
            .mapColor(MapColor.WOOD).shape(Block.box(0, 0, 0, 16, 8, 16)).tags(BlockTags.MINEABLE_WITH_AXE)));
    public static final Block OAK_SAPLING = register(new SaplingBlock("oak_sapling", Block.Properties.of()
            .mapColor(MapColor.PLANT)));
    public static final Block OAK_DOOR = register(new DoorBlock("oak_door", Block.Properties.of().strength(3.0F, 3.0F)
            .mapColor(MapColor.WOOD).tags(BlockTags.MINEABLE_WITH_AXE)));
    public static final Block CHEST = register(new ChestBlock("chest", Block.Properties.of().strength(2.5F, 2.5F)
            .mapColor(MapColor.WOOD).tags(BlockTags.MINEABLE_WITH_AXE)));
    public static final Block COBWEB = register(new Block("cobweb", Block.Properties.of().strength(4.0F, 4.0F)
            .requiresCorrectToolForDrops().noCollision().mapColor(MapColor.WOOL).tags(BlockTags.SWORD_INSTANTLY_MINES)));
    /**
     * A fixed centre post here; the game's pane has connection properties and grows its shape
     * toward its neighbours.
     */
    public static final Block GLASS_PANE = register(new Block("glass_pane", Block.Properties.of().strength(0.3F, 0.3F)
            .shape(Block.box(7, 0, 7, 9, 16, 9))));
    public static final Block LANTERN = register(new Block("lantern", Block.Properties.of().strength(3.5F, 3.5F)
            .requiresCorrectToolForDrops().lightLevel(15).mapColor(MapColor.METAL)
            .shape(Block.box(5, 0, 5, 11, 9, 11)).tags(BlockTags.MINEABLE_WITH_PICKAXE)));

    private Blocks() {}

    private static <T extends Block> T register(T block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(block.id()), block);
    }
}
