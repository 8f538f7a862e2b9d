// Stand-in for the game: only what the mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the enchantments the mod names; the values live in a level's enchantment registry. */
public final class Enchantments {
    private Enchantments() {}

    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> LOOTING = key("looting");

    /** Fills an enchantment registry with the enchantments above. */
    public static void bootstrap(Registry<Enchantment> registry) {
        register(registry, SHARPNESS, 5);
        register(registry, UNBREAKING, 3);
        register(registry, LOOTING, 3);
    }

    private static void register(Registry<Enchantment> registry, ResourceKey<Enchantment> key, int maxLevel) {
        Identifier id = key.identifier();
        Component name = Component.translatable("enchantment." + id.getNamespace() + "." + id.getPath());
        Registry.register(registry, id, new Enchantment(name, maxLevel));
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
    }
}
