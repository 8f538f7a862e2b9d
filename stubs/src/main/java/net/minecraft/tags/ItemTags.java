// Stand-in for the game: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> PICKAXES = create("pickaxes");
    public static final TagKey<Item> AXES = create("axes");
    public static final TagKey<Item> SHOVELS = create("shovels");
    public static final TagKey<Item> HOES = create("hoes");

    private ItemTags() {}

    /**
     * Holds the id only; the game's key also names the item registry.
     */
    private static TagKey<Item> create(String path) {
        return new TagKey<>(Identifier.withDefaultNamespace(path));
    }
}
