/*
 * Records what one GUI pass draws by subclassing the game's GuiGraphicsExtractor and overriding
 * its text, fill and item calls. Each override maps its coordinates through the current pose,
 * stores a record in its list and then calls the superclass, so the game's own render state is
 * still built. hud() and screen() each make a fresh instance over a new GuiRenderState and run one
 * pass into it. Tests then query the lists through the helpers, which differ in whether alpha-0
 * text counts.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector2f;

/**
 * What one GUI pass drew (a HUD pass, or a frame of the open screen): each text, filled box and
 * item, in GUI pixels after the pose. Shared by the job tests.
 */
final class Drawn extends GuiGraphicsExtractor {
    /** A text as asked for; a colour with alpha 0 is not shown (the game skips it). */
    record Text(String s, float x, float y, int color) {
        boolean shown() {
            // The top byte of the ARGB colour is alpha, and the unsigned shift keeps it positive:
            // 0x00FFFFFF gives 0 and is hidden, while 0x80FFFFFF gives 0x80 and is shown.
            return color >>> 24 != 0;
        }
    }

    record Fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
        /** Drawn by fill(x0, y0, x1, y1, colour), which takes the game's plain GUI pipeline. */
        boolean plain() {
            // Compared by reference with the game's GUI pipeline constant.
            return pipeline == RenderPipelines.GUI;
        }
    }

    record Item(ItemStack stack, int x, int y) {}

    /** The pass's render state (what the game draws from). */
    final GuiRenderState state;
    final List<Text> texts = new ArrayList<>();
    final List<Fill> fills = new ArrayList<>();
    final List<Item> items = new ArrayList<>();

    private Drawn(Minecraft mc, GuiRenderState state, int mouseX, int mouseY) {
        super(mc, state, mouseX, mouseY);
        this.state = state;
    }

    /** One pass of the game's HUD. */
    static Drawn hud(Minecraft mc) {
        // Every call builds a new instance, so the lists only ever hold this one pass.
        Drawn d = new Drawn(mc, new GuiRenderState(), 0, 0);
        mc.gui.extractRenderState(d, mc.getDeltaTracker());
        return d;
    }

    /** One frame of the open screen with the mouse at (x, y). */
    static Drawn screen(Minecraft mc, int x, int y) {
        Drawn d = new Drawn(mc, new GuiRenderState(), x, y);
        // Needs an open screen in mc.screen; the partial tick is 0.
        mc.screen.extractRenderStateWithTooltipAndSubtitles(d, x, y, 0f);
        return d;
    }

    @Override
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        StringBuilder b = new StringBuilder();
        // Collects only the code points and drops the styles, so the string compares equal to
        // plain text; returning true keeps the walk going.
        text.accept((i, style, cp) -> { b.appendCodePoint(cp); return true; });
        // Text keeps float positions after the pose, so scaled or moved text records where it
        // really lands.
        Vector2f p = pose().transformPosition(x, y, new Vector2f());
        texts.add(new Text(b.toString(), p.x, p.y, color));
        super.text(font, text, x, y, color, shadow);
    }

    @Override
    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
        // Both corners go through the pose and are rounded: a scale of 1.5 maps (3, 5) to (4.5,
        // 7.5), which is stored as (5, 8).
        Vector2f a = pose().transformPosition(x0, y0, new Vector2f()), b = pose().transformPosition(x1, y1, new Vector2f());
        fills.add(new Fill(pipeline, Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color));
        super.fill(pipeline, x0, y0, x1, y1, color);
    }

    @Override
    public void item(ItemStack stack, int x, int y) {
        Vector2f p = pose().transformPosition(x, y, new Vector2f());
        // Item positions are rounded to whole pixels like fills, unlike text.
        items.add(new Item(stack, Math.round(p.x), Math.round(p.y)));
        super.item(stack, x, y);
    }

    /** Every text asked for, alpha 0 too, in the order drawn. */
    List<String> strings() {
        return texts.stream().map(Text::s).toList();
    }

    /** The texts shown (alpha above 0). */
    List<Text> shown() {
        return texts.stream().filter(Text::shown).toList();
    }

    boolean has(String s) {
        // Counts only shown text, so an alpha-0 text of the same string does not match.
        return shown().stream().anyMatch(t -> t.s().equals(s));
    }

    /** The first shown text that reads s. */
    Text find(String s) {
        // The error lists every text asked for, hidden ones too, which shows when the string was
        // only drawn with alpha 0.
        return shown().stream().filter(t -> t.s().equals(s)).findFirst()
                .orElseThrow(() -> new AssertionError(s + " not drawn: " + texts));
    }

    /** Where s was first asked to be drawn (alpha 0 too), or null. */
    Vector2f at(String s) {
        // Unlike find, this includes alpha-0 text and gives null instead of failing.
        return texts.stream().filter(t -> t.s().equals(s)).findFirst().map(t -> new Vector2f(t.x(), t.y())).orElse(null);
    }

    /** The colours of the fills, in the order drawn. */
    List<Integer> colours() {
        return fills.stream().map(Fill::color).toList();
    }
}
