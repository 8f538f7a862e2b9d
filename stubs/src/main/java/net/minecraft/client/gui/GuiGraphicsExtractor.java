// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The drawing context of screens and the HUD. Nothing reaches a GPU: every draw call records an element
 * (with its screen bounds after pose and scissor) into the frame's GuiRenderState.
 */
public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();
    private final int mouseX, mouseY;
    private ItemStack tooltipStack = ItemStack.EMPTY;
    private Component tooltipText;

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState guiRenderState, int mouseX, int mouseY) {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public Matrix3x2fStack pose() { return pose; }

    int mouseX() { return mouseX; }
    int mouseY() { return mouseY; }

    public void nextStratum() { guiRenderState.nextStratum(); }

    // ---- scissor ----

    /** Clip what follows to the rectangle (local coordinates), inside any clip already active. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle r = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformAxisAligned(pose);
        ScreenRectangle top = scissorStack.peekLast();
        if (top != null) {
            ScreenRectangle in = top.intersection(r);
            r = in != null ? in : new ScreenRectangle(0, 0, 0, 0);
        }
        scissorStack.addLast(r);
    }

    public void disableScissor() {
        if (scissorStack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissorStack.removeLast();
    }

    private ScreenRectangle scissor() { return scissorStack.peekLast(); }

    // ---- fills ----

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fill(RenderPipelines.GUI, x0, y0, x1, y1, color);
    }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
        innerFill(pipeline, Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), color, color);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        innerFill(RenderPipelines.GUI, x0, y0, x1, y1, colorTop, colorBottom);
    }

    /** A one-pixel frame inside x, y, width, height. */
    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    private void innerFill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color, int color2) {
        ScreenRectangle b = GuiElementRenderState.area(pose, x0, y0, x1, y1, scissor());
        if (b != null && b.width() > 0 && b.height() > 0)
            guiRenderState.addGuiElement(new ColoredRectangle(pipeline, color, color2, b));
    }

    private record ColoredRectangle(RenderPipeline pipeline, int color, int color2, ScreenRectangle bounds)
            implements GuiElementRenderState {
    }

    // ---- text ----

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text != null) text(font, FormattedCharSequence.forward(text, net.minecraft.network.chat.Style.EMPTY), x, y, color, dropShadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        if (text != null) text(font, text.getVisualOrderText(), x, y, color, dropShadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        // Fully transparent text is skipped, as the game does.
        if ((color >>> 24) == 0) return;
        GuiTextRenderState s = new GuiTextRenderState(font, text, new Matrix3x2f(pose), x, y, color, dropShadow, scissor());
        if (s.bounds() != null) guiRenderState.addText(s);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        FormattedCharSequence seq = text.getVisualOrderText();
        text(font, seq, x - font.width(seq) / 2, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    // ---- textures ----

    /** Stretch the texture's u0..u1, v0..v1 part (0..1) over x0..x1, y0..y1. */
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        innerBlit(RenderPipelines.GUI_TEXTURED, texture, x0, x1, y0, y1, u0, u1, v0, v1, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight, int color) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, uWidth, vHeight, textureWidth, textureHeight, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        innerBlit(pipeline, texture, x, x + width, y, y + height,
                u / textureWidth, (u + uWidth) / textureWidth, v / textureHeight, (v + vHeight) / textureHeight, color);
    }

    /** A GUI sprite by its id (textures/gui/sprites/&lt;path&gt;.png), stretched over the rect. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        blitSprite(pipeline, sprite, x, y, width, height, -1);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
        // This stub always stretches the whole image; the game reads the sprite's GUI scaling and
        // may tile or nine-slice it instead.
        if (width > 0 && height > 0) innerBlit(pipeline, sprite, x, x + width, y, y + height, 0f, 1f, 0f, 1f, color);
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height, int color) {
        // The sprite is ignored in this stub and recorded with no texture and the full 0..1 range;
        // the game draws the sprite's own region of its atlas.
        if (width > 0 && height > 0) innerBlit(pipeline, null, x, x + width, y, y + height, 0f, 1f, 0f, 1f, color);
    }

    private void innerBlit(RenderPipeline pipeline, Identifier texture, int x0, int x1, int y0, int y1,
                           float u0, float u1, float v0, float v1, int color) {
        ScreenRectangle b = GuiElementRenderState.area(pose, x0, y0, x1, y1, scissor());
        if (b != null && b.width() > 0 && b.height() > 0)
            guiRenderState.addBlitToCurrentLayer(new BlitRenderState(pipeline, texture, color, b));
    }

    /** A texture repeated in tileWidth x tileHeight steps over x0..x1, y0..y1, recorded as one element. */
    private void innerTiledBlit(RenderPipeline pipeline, Identifier texture, int tileWidth, int tileHeight,
                                int x0, int y0, int x1, int y1, int color) {
        ScreenRectangle b = GuiElementRenderState.area(pose, x0, y0, x1, y1, scissor());
        if (b != null && b.width() > 0 && b.height() > 0 && tileWidth > 0 && tileHeight > 0)
            guiRenderState.addBlitToCurrentLayer(new BlitRenderState(pipeline, texture, color, b));
    }

    // ---- items and entities ----

    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        GuiItemRenderState s = new GuiItemRenderState(stack, new Matrix3x2f(pose), x, y, scissor());
        if (s.bounds() != null) guiRenderState.addItem(s);
    }

    /** Same as item(); the game uses it for stacks shown without a holder. */
    public void fakeItem(ItemStack stack, int x, int y) {
        item(stack, x, y);
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        itemDecorations(font, stack, x, y, null);
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y, String label) {
        if (stack == null || stack.isEmpty()) return;
        // Only the count or label is drawn in this stub; the game also draws the damage bar and
        // the cooldown shade.
        pose.pushMatrix();
        itemCount(font, stack, x, y, label);
        pose.popMatrix();
    }

    /** The count (or label) at the slot's bottom right; a single item shows nothing. */
    private void itemCount(Font font, ItemStack stack, int x, int y, String label) {
        if (stack.getCount() != 1 || label != null) {
            String s = label == null ? String.valueOf(stack.getCount()) : label;
            text(font, s, x + 19 - 2 - font.width(s), y + 6 + 3, 0xFFFFFFFF, true);
        }
    }

    /** An entity preview clipped to x0..x1, y0..y1 (screen coordinates). */
    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
                       Quaternionf cameraRotation, int x0, int y0, int x1, int y1) {
        ScreenRectangle b = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        ScreenRectangle s = scissor();
        if (s != null) b = s.intersection(b);
        // The translation, rotation and cameraRotation are dropped in this stub; the game keeps
        // them in the picture-in-picture state that renders the entity.
        if (b != null) guiRenderState.addPicturesInPictureState(new EntityPicture(state, scale, b));
    }

    private record EntityPicture(EntityRenderState state, float scale, ScreenRectangle bounds)
            implements PictureInPictureRenderState {
    }

    // ---- tooltips ----

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        // Only the text is kept in this stub and nothing is recorded for it; the game queues a
        // tooltip at x, y that is drawn on top at the end of the frame.
        tooltipText = text;
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        // As above, only the stack is kept in this stub, and x and y are ignored.
        tooltipStack = stack;
    }
}
