// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/** Draws a frame's GuiRenderState; there is no GPU here, so drawing does nothing. */
public class GuiRenderer {
    public GuiRenderer(GuiRenderState renderState) {
    }

    public void render(GpuBufferSlice fogBuffer) {
    }
}
