// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BlocksAttacks;

/**
 * The items the mod names. Each is registered in BuiltInRegistries.ITEM under
 * "minecraft:lower-case name".
 */
public final class Items {
    private Items() {}

    public static final Item AIR = item("air", 64, 0, Rarity.COMMON);
    public static final Item APPLE = item("apple", 64, 0, Rarity.COMMON)
            .withComponent(DataComponents.FOOD, new FoodProperties(4, 2.4F));
    /**
     * No item here is in the arrows tag, unlike the game's arrow, tipped arrow and spectral arrow.
     */
    public static final Item ARROW = item("arrow", 64, 0, Rarity.COMMON);
    /**
     * Every block item here is common, unlike the game, where the barrier is epic.
     */
    public static final Item BARRIER = block("barrier");
    public static final Item BELL = block("bell");
    public static final Item BOW = item("bow", 1, 384, Rarity.COMMON);
    public static final Item BREAD = item("bread", 64, 0, Rarity.COMMON)
            .withComponent(DataComponents.FOOD, new FoodProperties(5, 6.0F));
    public static final Item CHEST = block("chest");
    public static final Item COBBLESTONE = block("cobblestone");
    public static final Item COMPARATOR = block("comparator");
    public static final Item CRAFTING_TABLE = block("crafting_table");
    public static final Item DIAMOND = item("diamond", 64, 0, Rarity.COMMON);
    /**
     * Unlike the game's, these armor pieces, and the elytra below, are plain items with no armor
     * values or equipment slot.
     */
    public static final Item DIAMOND_CHESTPLATE = item("diamond_chestplate", 1, 528, Rarity.COMMON);
    public static final Item DIAMOND_HELMET = item("diamond_helmet", 1, 363, Rarity.COMMON);
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", 1, 1561, Rarity.COMMON)
            .withTag(ItemTags.PICKAXES).withTool(BlockTags.MINEABLE_WITH_PICKAXE, 8.0F, 3);
    /**
     * Swords and shears get no tool here, so they mine every block at speed 1; the game's mine
     * cobwebs and, for shears, leaves and wool faster.
     */
    public static final Item DIAMOND_SWORD = item("diamond_sword", 1, 1561, Rarity.COMMON);
    public static final Item DROPPER = block("dropper");
    public static final Item ELYTRA = item("elytra", 1, 432, Rarity.EPIC);
    public static final Item EMERALD = item("emerald", 64, 0, Rarity.COMMON);
    public static final Item ENCHANTED_GOLDEN_APPLE = item("enchanted_golden_apple", 64, 0, Rarity.EPIC)
            .withComponent(DataComponents.FOOD, new FoodProperties(4, 9.6F))
            .withComponent(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
    public static final Item ENDER_EYE = item("ender_eye", 64, 0, Rarity.COMMON);
    public static final Item ENDER_PEARL = item("ender_pearl", 16, 0, Rarity.COMMON);
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle", 64, 0, Rarity.UNCOMMON)
            .withComponent(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
    public static final Item FISHING_ROD = item("fishing_rod", 1, 64, Rarity.COMMON);
    public static final Item GOLDEN_APPLE = item("golden_apple", 64, 0, Rarity.RARE)
            .withComponent(DataComponents.FOOD, new FoodProperties(4, 9.6F));
    public static final Item GOLDEN_BOOTS = item("golden_boots", 1, 91, Rarity.COMMON);
    public static final Item GOLDEN_SWORD = item("golden_sword", 1, 32, Rarity.COMMON);
    public static final Item GOLD_INGOT = item("gold_ingot", 64, 0, Rarity.COMMON);
    public static final Item HOPPER = block("hopper");
    public static final Item IRON_CHESTPLATE = item("iron_chestplate", 1, 240, Rarity.COMMON);
    public static final Item IRON_INGOT = item("iron_ingot", 64, 0, Rarity.COMMON);
    public static final Item IRON_PICKAXE = item("iron_pickaxe", 1, 250, Rarity.COMMON)
            .withTag(ItemTags.PICKAXES).withTool(BlockTags.MINEABLE_WITH_PICKAXE, 6.0F, 2);
    public static final Item IRON_SWORD = item("iron_sword", 1, 250, Rarity.COMMON);
    public static final Item KNOWLEDGE_BOOK = item("knowledge_book", 1, 0, Rarity.EPIC);
    public static final Item LINGERING_POTION = item("lingering_potion", 1, 0, Rarity.COMMON);
    public static final Item OAK_DOOR = block("oak_door");
    public static final Item OAK_LOG = block("oak_log");
    public static final Item PAINTING = item("painting", 64, 0, Rarity.COMMON);
    public static final Item PAPER = item("paper", 64, 0, Rarity.COMMON);
    public static final Item POTION = item("potion", 1, 0, Rarity.COMMON);
    public static final Item REDSTONE = item("redstone", 64, 0, Rarity.COMMON);
    public static final Item SHEARS = item("shears", 1, 238, Rarity.COMMON);
    public static final Item SHIELD = item("shield", 1, 336, Rarity.COMMON)
            .withComponent(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks(0.25F));
    public static final Item SPECTRAL_ARROW = item("spectral_arrow", 64, 0, Rarity.COMMON);
    public static final Item SPLASH_POTION = item("splash_potion", 1, 0, Rarity.COMMON);
    public static final Item SPYGLASS = item("spyglass", 1, 0, Rarity.COMMON);
    public static final Item TIPPED_ARROW = item("tipped_arrow", 64, 0, Rarity.COMMON);
    public static final Item TORCH = block("torch");
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", 1, 0, Rarity.UNCOMMON);
    public static final Item TRIPWIRE_HOOK = block("tripwire_hook");
    public static final Item WHEAT_SEEDS = item("wheat_seeds", 64, 0, Rarity.COMMON);
    public static final Item WRITABLE_BOOK = item("writable_book", 1, 0, Rarity.COMMON);

    private static Item item(String name, int maxStackSize, int maxDamage, Rarity rarity) {
        return register(new Item(Identifier.withDefaultNamespace(name), maxStackSize, maxDamage, rarity));
    }

    private static Item block(String name) {
        return register(new BlockItem(Identifier.withDefaultNamespace(name), 64));
    }

    private static Item register(Item item) {
        return Registry.register(BuiltInRegistries.ITEM, item.id(), item);
    }
}
