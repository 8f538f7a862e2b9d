// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The render types, one instance per kind and texture. */
public class RenderTypes {
    private static final Map<String, RenderType> CACHE = new HashMap<>();

    /**
     * Each type holds only a name and a texture, with none of the draw state the game's render
     * types carry.
     */
    private static RenderType get(String name, Identifier texture) {
        return CACHE.computeIfAbsent(name + "/" + texture, k -> new RenderType(name, texture));
    }

    public static RenderType entitySolid(Identifier texture) {
        return get("entity_solid", texture);
    }

    public static RenderType armorCutoutNoCull(Identifier texture) {
        return get("armor_cutout_no_cull", texture);
    }

    public static RenderType armorTranslucent(Identifier texture) {
        return get("armor_translucent", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return get("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return get("entity_translucent_emissive", texture);
    }
}
