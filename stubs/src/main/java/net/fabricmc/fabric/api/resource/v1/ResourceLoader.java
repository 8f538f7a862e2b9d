// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.resource.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ResourceLoader {
    /** A resource pack shipped inside a mod (under resourcepacks/&lt;path&gt;). */
    public record BuiltinPack(Identifier id, ModContainer container, Component displayName, PackActivationType activation) {}

    private static final List<BuiltinPack> PACKS = new ArrayList<>();

    private ResourceLoader() {}

    /** Adds a built-in pack; false when a pack with that id is already registered. */
    public static boolean registerBuiltinPack(Identifier id, ModContainer container, Component displayName,
                                              PackActivationType activation) {
        for (BuiltinPack p : PACKS) if (p.id().equals(id)) return false;
        PACKS.add(new BuiltinPack(id, container, displayName, activation));
        return true;
    }

    /** The registered built-in packs in order (read by the pack repository). */
    public static List<BuiltinPack> builtinPacks() { return Collections.unmodifiableList(PACKS); }
}
