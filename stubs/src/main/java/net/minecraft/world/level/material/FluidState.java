// Stand-in for the game: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid in a block; a null fluid is the empty state every dry block has. */
public class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() { return fluid == null; }

    public boolean is(TagKey<Fluid> tag) { return fluid != null && fluid.is(tag); }
}
