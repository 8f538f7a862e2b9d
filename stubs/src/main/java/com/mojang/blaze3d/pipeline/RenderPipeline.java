// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** A description of how to draw: shaders, vertex format, samplers, uniforms and blending. */
public class RenderPipeline {
    private final Identifier location;

    private RenderPipeline(Builder b) {
        this.location = b.location;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Identifier getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    public static class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private VertexFormat vertexFormat;
        private VertexFormat.Mode vertexFormatMode;
        private final List<String> samplers = new ArrayList<>();
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();
        private ColorTargetState colorTargetState;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            this.vertexFormat = format;
            this.vertexFormatMode = mode;
            return this;
        }

        public Builder withSampler(String name) {
            samplers.add(name);
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            uniforms.put(name, type);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        /**
         * Only the location is checked and kept. The game also requires the shaders and vertex
         * format and keeps every builder setting, while here those settings are stored and then
         * dropped.
         */
        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("Missing location");
            return new RenderPipeline(this);
        }
    }
}
