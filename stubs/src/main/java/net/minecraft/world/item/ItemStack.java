// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.state.BlockState;

/** A count of one item plus the data components this stack carries. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        this.components = new HashMap<>(item == null ? Map.of() : item.defaultComponents());
    }

    private ItemStack(Void unused) {
        this.item = null;
        this.count = 0;
        this.components = new HashMap<>();
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    /** The item's registry entry (carries its tags). */
    public Holder<Item> typeHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean is(TagKey<Item> tag) {
        return getItem().tags().contains(tag);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.damage = damage;
        c.components.clear();
        c.components.putAll(components);
        return c;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    // ── components ───────────────────────────────────────────────────────
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets the component (null removes it) and returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** Same item and same components (the count may differ). */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.damage == b.damage && a.components.equals(b.components);
    }

    // ── size, damage ─────────────────────────────────────────────────────
    public int getMaxStackSize() {
        // Unlike the game, which reads the stack's max_stack_size component, only the item's
        // default counts here.
        return getItem().getDefaultMaxStackSize();
    }

    public int getMaxDamage() {
        // The game likewise reads max_damage from the stack's components, not from the item.
        return getItem().maxDamage();
    }

    public boolean isDamageableItem() {
        // The game also needs the stack to lack the unbreakable component; that is not checked
        // here.
        return getMaxDamage() > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int value) {
        damage = Math.max(0, Math.min(value, getMaxDamage()));
    }

    // ── mining ───────────────────────────────────────────────────────────
    /** Mining speed against the block: the tool's speed on blocks it mines, else 1. */
    public float getDestroySpeed(BlockState state) {
        Item.Tool t = getItem().tool();
        return t != null && state.is(t.mineable()) ? t.speed() : 1.0F;
    }

    /** Whether this stack is the right tool (of a high enough tier) for the block to drop. */
    public boolean isCorrectToolForDrops(BlockState state) {
        Item.Tool t = getItem().tool();
        if (t == null || !state.is(t.mineable())) return false;
        if (state.is(BlockTags.NEEDS_DIAMOND_TOOL)) return t.tier() >= 3;
        if (state.is(BlockTags.NEEDS_IRON_TOOL)) return t.tier() >= 2;
        if (state.is(BlockTags.NEEDS_STONE_TOOL)) return t.tier() >= 1;
        return true;
    }

    // ── enchantments, name, look ─────────────────────────────────────────
    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        set(DataComponents.ENCHANTMENTS, getEnchantments().with(enchantment, level));
    }

    public boolean isEnchanted() {
        return !getEnchantments().isEmpty();
    }

    /** Whether the stack is drawn with the enchantment shine. */
    public boolean hasFoil() {
        Boolean override = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        if (override != null) return override;
        return isEnchanted();
    }

    /** The custom name if one is set, else the item's name. */
    public Component getHoverName() {
        // Unlike the game, an item_name component on the stack is not tried before the item's own
        // name.
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    /** The item's rarity, raised one step (up to epic) when enchanted. */
    public Rarity getRarity() {
        Rarity r = getItem().rarity();
        if (!isEnchanted()) return r;
        return switch (r) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE, EPIC -> Rarity.EPIC;
        };
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
