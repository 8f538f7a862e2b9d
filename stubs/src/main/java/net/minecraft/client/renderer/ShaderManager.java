// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.shaders.ShaderType;

import net.minecraft.resources.Identifier;

/** Loaded shader sources and post-processing chains, by id. */
public class ShaderManager {
    private final Map<String, String> shaders = new HashMap<>();
    private final Map<Identifier, PostChain> postChains = new HashMap<>();

    /** The shader's source, or null when it is not loaded. */
    public String getShader(Identifier id, ShaderType type) {
        return shaders.get(type + ":" + id);
    }

    /** The chain, or null when it is not loaded. */
    public PostChain getPostChain(Identifier id, Set<Identifier> allowedTargets) {
        return postChains.get(id);
    }
}
