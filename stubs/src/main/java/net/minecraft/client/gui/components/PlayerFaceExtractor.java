// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/** Draws a player's face (the 8x8 head front of the 64x64 skin, plus the hat layer). */
public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size) {
        extractRenderState(graphics, skin, x, y, size, -1);
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, PlayerSkin skin, int x, int y, int size, int color) {
        extractRenderState(graphics, skin.body().texturePath(), x, y, size, true, false, color);
    }

    public static void extractRenderState(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int size,
                                          boolean hat, boolean upsideDown, int color) {
        int v = 8 + (upsideDown ? 8 : 0);
        int h = upsideDown ? -8 : 8;
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 8f, v, size, size, 8, h, 64, 64, color);
        if (hat) graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 40f, v, size, size, 8, h, 64, 64, color);
    }
}
