// Stand-in for the game: only what the mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
    private static final ResourceKey<Registry<MobEffect>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("mob_effect"));

    public static final Holder<MobEffect> BLINDNESS = register("blindness");
    public static final Holder<MobEffect> DARKNESS = register("darkness");

    private MobEffects() {}

    private static Holder<MobEffect> register(String name) {
        // A stand-alone holder; the game instead registers each effect in its built-in registry.
        return new Holder.Reference<>(ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name)),
                new MobEffect("effect.minecraft." + name));
    }
}
