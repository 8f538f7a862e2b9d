// Stand-in for the game: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = new TagKey<>(Identifier.withDefaultNamespace("water"));

    private FluidTags() {}
}
