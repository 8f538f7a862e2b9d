// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** An item type. Its id names it; stacks of it start with its default components. */
public class Item {
    private final Identifier id;
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    private final Set<TagKey<Item>> tags = new HashSet<>();
    private Tool tool;
    private Holder.Reference<Item> holder;

    public Item(Identifier id, int maxStackSize, int maxDamage, Rarity rarity) {
        this.id = id;
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
        this.rarity = rarity;
    }

    /** Adds a component every new stack of this item starts with. */
    public <T> Item withComponent(DataComponentType<T> type, T value) {
        components.put(type, value);
        return this;
    }

    /** Puts this item in the tag. */
    public Item withTag(TagKey<Item> tag) {
        tags.add(tag);
        return this;
    }

    /** Makes this item a tool that mines the tagged blocks at the speed; tier 1 stone, 2 iron, 3 diamond. */
    public Item withTool(TagKey<Block> mineable, float speed, int tier) {
        tool = new Tool(mineable, speed, tier);
        return this;
    }

    Set<TagKey<Item>> tags() {
        return tags;
    }

    Tool tool() {
        return tool;
    }

    Identifier id() {
        return id;
    }

    Map<DataComponentType<?>, Object> defaultComponents() {
        return components;
    }

    int maxDamage() {
        return maxDamage;
    }

    Rarity rarity() {
        return rarity;
    }

    /** This item's entry in BuiltInRegistries.ITEM (a stand-alone one if it was never registered), with its tags. */
    public Holder.Reference<Item> builtInRegistryHolder() {
        if (holder == null) {
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
            Holder.Reference<Item> ref = BuiltInRegistries.ITEM.getValue(id) == this
                    ? BuiltInRegistries.ITEM.getOrThrow(key) : new Holder.Reference<>(key, this);
            ref.bindTags(tags);
            holder = ref;
        }
        return holder;
    }

    /** The translation key, e.g. "item.minecraft.diamond_sword". */
    public String getDescriptionId() {
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** What a tool mines, how fast, and how hard a block it may drop. */
    record Tool(TagKey<Block> mineable, float speed, int tier) {
    }

    /** What a tooltip is built for (the world's registries, map data). */
    public interface TooltipContext {
        /** No world: none of its registries or map data. */
        TooltipContext EMPTY = new TooltipContext() {};
    }

    @Override
    public String toString() {
        return id.getPath();
    }
}
