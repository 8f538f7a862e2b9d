// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.resources.Identifier;

/** A textured quad: the pipeline it uses, its texture, tint and screen area. */
public record BlitRenderState(RenderPipeline pipeline, Identifier texture, int color, ScreenRectangle bounds)
        implements GuiElementRenderState {
}
