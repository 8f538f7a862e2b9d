package com.fenrelix.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.ShaderType;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Our own rendering pipelines for the mod's screens, using the mod's own core shaders. */
public final class OwnGui {

    private OwnGui() {}

    /** Coloured quads (POSITION_COLOR) through our core/gui shader. */
    public static final RenderPipeline GUI =
            base("gui").withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS).build();

    /**
     * Textured quads through our core/gui_textured shader; its vertex shader is also the readiness
     * probe.
     */
    public static final RenderPipeline GUI_TEXTURED = base("gui_textured").withSampler("Sampler0")
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS).build();

    /** Textured quads through our core/gui_blur shader. */
    public static final RenderPipeline GUI_BLUR = base("gui_blur").withSampler("Sampler0")
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS).build();

    private static boolean active;

    // --- shader-ready probe: use our pipelines only once our gui_textured vertex shader is loaded ---
    private static boolean ready;
    private static final Identifier PROBE = Identifier.fromNamespaceAndPath("noway", "core/gui_textured");
    private static boolean ready() {
        // Once found, the result stays cached as true; until then every call asks the shader
        // manager again. Only the gui_textured vertex shader is checked, also for GUI.
        if (!ready) ready = Minecraft.getInstance().getShaderManager().getShader(PROBE, ShaderType.VERTEX) != null;
        return ready;
    }

    // --- background blur (GUI_BLUR) needs its own probe: the gui_blur fragment shader ---
    private static boolean blurReady;
    private static final Identifier BLUR_PROBE = Identifier.fromNamespaceAndPath("noway", "core/gui_blur");
    public static boolean blurReady() {
        // Cached the same way as ready(), but on the gui_blur fragment shader; GUI_BLUR is never
        // handed out by swap, so callers check this themselves.
        if (!blurReady) blurReady = Minecraft.getInstance()
                .getShaderManager().getShader(BLUR_PROBE, ShaderType.FRAGMENT) != null;
        return blurReady;
    }

    /** Our textured pipeline when our shaders are ready, otherwise vanilla's. */
    public static RenderPipeline textured() {
        // Unlike swap, this does not depend on which screen is being drawn.
        return ready() ? GUI_TEXTURED : RenderPipelines.GUI_TEXTURED;
    }

    private static RenderPipeline.Builder base(String name) {
        // Vertex and fragment shader share one id, core/<name>, and the pipeline location is
        // pipeline/<name>.
        Identifier shader = Identifier.fromNamespaceAndPath("noway", "core/" + name);
        return RenderPipeline.builder()
                .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                .withLocation(Identifier.fromNamespaceAndPath("noway", "pipeline/" + name))
                .withVertexShader(shader).withFragmentShader(shader)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT));
    }

    /** Around rendering a screen: while one of our own screens is drawn, swap redirects
     *  vanilla GUI pipelines to ours. */
    public static void begin(Screen s) { active = s.getClass().getName().startsWith("com.fenrelix."); }
    public static void end() { active = false; }

    /** Swap only while one of our screens is drawn AND our shaders are usable, else vanilla as before. */
    public static RenderPipeline swap(RenderPipeline p) {
        if (!active || !ready()) return p;
        // Matched by identity: only these two vanilla pipelines are redirected, all others pass
        // through.
        if (p == RenderPipelines.GUI) return GUI;
        if (p == RenderPipelines.GUI_TEXTURED) return GUI_TEXTURED;
        return p;
    }
}
