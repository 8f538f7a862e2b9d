// Stand-in for the game: only what the mod calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

/** Access to the registries of a level: the built-in ones plus the level's own (enchantments). */
public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    public RegistryAccess() {
        registries.put(Registries.BLOCK, BuiltInRegistries.BLOCK);
        registries.put(Registries.ITEM, BuiltInRegistries.ITEM);
        registries.put(Registries.ENTITY_TYPE, BuiltInRegistries.ENTITY_TYPE);
        MappedRegistry<Enchantment> enchantments = new MappedRegistry<>(Registries.ENCHANTMENT);
        Enchantments.bootstrap(enchantments);
        registries.put(Registries.ENCHANTMENT, enchantments);
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> r = registries.get(key);
        // Only the four registries put in the constructor are found, so others the game holds,
        // such as sound events, throw here.
        if (r == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<T>) r;
    }

    public <V> RegistryOps<V> createSerializationContext(DynamicOps<V> delegate) {
        return new RegistryOps<>(delegate, this);
    }
}
