// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.shaders.ShaderType;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Loaded shader sources and post-processing chains, by id; filled on each resource reload. */
public class ShaderManager {
    private final Map<String, String> shaders = new HashMap<>();
    private final Map<Identifier, PostChain> postChains = new HashMap<>();

    /** The shader's source, or null when it is not loaded. */
    public String getShader(Identifier id, ShaderType type) {
        return shaders.get(type + ":" + id);
    }

    /** The chain, or null when it is not loaded. */
    public PostChain getPostChain(Identifier id, Set<Identifier> allowedTargets) {
        // allowedTargets is ignored in this stub, unlike the game, which refuses to build a chain
        // that writes to targets outside that set.
        return postChains.get(id);
    }

    /**
     * Loads every shader source (shaders/&lt;path&gt;.vsh and .fsh, id namespace:path) and post chain
     * (post_effect/&lt;path&gt;.json: its passes, each with a buffer per uniform block) of the
     * resources. A file that can't be read or parsed is left out.
     */
    public void reload(ResourceManager resources) {
        shaders.clear();
        postChains.clear();
        // Only .vsh and .fsh sources are kept in this stub, unlike the game, which also loads the
        // .glsl include files that its shaders import.
        resources.listResources("shaders", id -> id.getPath().endsWith(".vsh") || id.getPath().endsWith(".fsh"))
                .forEach((id, res) -> {
                    String p = id.getPath(), source = read(res);
                    ShaderType type = p.endsWith(".vsh") ? ShaderType.VERTEX : ShaderType.FRAGMENT;
                    Identifier shader = Identifier.fromNamespaceAndPath(id.getNamespace(), p.substring("shaders/".length(), p.length() - 4));
                    if (source != null) shaders.put(type + ":" + shader, source);
                });
        resources.listResources("post_effect", id -> id.getPath().endsWith(".json")).forEach((id, res) -> {
            String p = id.getPath(), json = read(res);
            if (json == null) return;
            List<PostPass> passes = new ArrayList<>();
            try {
                for (JsonElement pass : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("passes")) {
                    Map<String, GpuBuffer> uniforms = new HashMap<>();
                    JsonObject blocks = pass.getAsJsonObject().getAsJsonObject("uniforms");
                    if (blocks != null) {
                        for (Map.Entry<String, JsonElement> block : blocks.entrySet())
                            uniforms.put(block.getKey(), new GpuBuffer(4L * block.getValue().getAsJsonArray().size()));
                    }
                    passes.add(new PostPass(uniforms));
                }
            } catch (RuntimeException e) {
                return;
            }
            postChains.put(Identifier.fromNamespaceAndPath(id.getNamespace(),
                    p.substring("post_effect/".length(), p.length() - ".json".length())), new PostChain(passes));
        });
    }

    private static String read(Resource resource) {
        try (InputStream in = resource.open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
