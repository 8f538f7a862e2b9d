// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A button showing a texture instead of its label. */
public class SpriteIconButton extends Button {
    protected final Identifier sprite;

    public SpriteIconButton(int x, int y, int width, int height, Component message, Identifier sprite, OnPress onPress) {
        super(x, y, width, height, message, onPress);
        this.sprite = sprite;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike the game, no button background is drawn; the texture is stretched to fill the
        // button.
        graphics.blit(RenderPipelines.GUI_TEXTURED, sprite, getX(), getY(), 0f, 0f, width, height, width, height);
    }
}
