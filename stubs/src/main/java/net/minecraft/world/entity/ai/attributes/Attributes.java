// Stand-in for the game: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Attributes {
    private static final ResourceKey<Registry<Attribute>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("attribute"));

    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", 0.0);
    /**
     * Defaults to 0.7 in this stub; the game's jump strength default is 0.42.
     */
    public static final Holder<Attribute> JUMP_STRENGTH = register("jump_strength", 0.7);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7);

    private Attributes() {}

    private static Holder<Attribute> register(String name, double defaultValue) {
        return new Holder.Reference<>(ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name)),
                new Attribute("attribute.name." + name, defaultValue));
    }
}
