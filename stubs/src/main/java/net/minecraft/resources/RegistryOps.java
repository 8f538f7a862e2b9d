// Stand-in for the game: only what the mod calls.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.RegistryAccess;

/** A serialized format that can also look up registry entries by id. */
public class RegistryOps<T> implements DynamicOps<T> {
    /**
     * Keeps neither argument, unlike the game's ops, which delegate and look up entries.
     */
    public RegistryOps(DynamicOps<T> delegate, RegistryAccess registries) {
    }
}
