// Stand-in for the game: only what the mod calls.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** What one GUI frame drew, in the order it was added; the renderer (absent here) would draw it. */
public class GuiRenderState {
    public enum TraverseRange {
        ALL
    }

    private final List<GuiElementRenderState> elements = new ArrayList<>();
    private final List<GuiTextRenderState> texts = new ArrayList<>();
    private final List<GuiItemRenderState> items = new ArrayList<>();
    private final List<PictureInPictureRenderState> pictures = new ArrayList<>();
    private int stratum;

    public GuiRenderState() {
    }

    public void addGuiElement(GuiElementRenderState state) {
        elements.add(state);
    }

    public void addBlitToCurrentLayer(BlitRenderState state) {
        elements.add(state);
    }

    public void addText(GuiTextRenderState state) {
        texts.add(state);
    }

    public void addItem(GuiItemRenderState state) {
        items.add(state);
    }

    public void addPicturesInPictureState(PictureInPictureRenderState state) {
        pictures.add(state);
    }

    /** Everything added after this call is drawn above what came before. */
    public void nextStratum() {
        stratum++;
    }

    public void reset() {
        elements.clear();
        texts.clear();
        items.clear();
        pictures.clear();
        stratum = 0;
    }

    public void forEachElement(Consumer<GuiElementRenderState> action, TraverseRange range) {
        // Visits in add order and ignores strata and range; the game walks elements stratum by
        // stratum.
        elements.forEach(action);
    }
}
