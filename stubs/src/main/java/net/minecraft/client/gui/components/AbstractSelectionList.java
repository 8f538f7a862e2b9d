// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A vertical, scrollable list of entries. Entries are laid out top to bottom from 4 px below the
 * list's top, each with its own height; scrollAmount shifts them up.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int defaultEntryHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int defaultEntryHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.defaultEntryHeight = defaultEntryHeight;
    }

    public List<E> children() {
        return children;
    }

    protected void clearEntries() {
        children.clear();
    }

    public void replaceEntries(Collection<E> entries) {
        children.clear();
        for (E e : entries) {
            if (e.getHeight() <= 0) e.setHeight(defaultEntryHeight);   // rows that had a height keep it
            children.add(e);
        }
        repositionEntries();
    }

    protected int addEntry(E entry) {
        return addEntry(entry, defaultEntryHeight);
    }

    protected int addEntry(E entry, int height) {
        entry.setHeight(height);
        children.add(entry);
        repositionEntries();
        return children.size() - 1;
    }

    protected void swap(int a, int b) {
        Collections.swap(children, a, b);
        repositionEntries();
    }

    // ---- layout and scrolling ----

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2;
    }

    protected int contentHeight() {
        int h = 4;
        for (E e : children) h += e.getHeight();
        return h;
    }

    public int maxScrollAmount() {
        return Math.max(0, contentHeight() - height + 4);
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(amount, maxScrollAmount()));
        repositionEntries();
    }

    public void refreshScrollAmount() {
        setScrollAmount(scrollAmount);
    }

    public void updateSizeAndPosition(int width, int height, int y) {
        setSize(width, height);
        setY(y);
        refreshScrollAmount();
    }

    protected void repositionEntries() {
        int y = getY() + 4 - (int) scrollAmount;
        for (E e : children) {
            e.setX(getRowLeft());
            e.setY(y);
            e.setWidth(getRowWidth());
            y += e.getHeight();
        }
    }

    protected E getEntryAtPosition(double x, double y) {
        if (x < getRowLeft() || x >= getRowLeft() + getRowWidth() || y < getY() || y >= getY() + height) return null;
        for (E e : children)
            if (y >= e.getY() && y < e.getY() + e.getHeight()) return e;
        return null;
    }

    // ---- drawing and input ----

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        repositionEntries();
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        graphics.enableScissor(getX(), getY(), getX() + width, getY() + height);
        for (E e : children)
            if (e.getY() + e.getHeight() > getY() && e.getY() < getY() + height)
                e.extractContent(graphics, mouseX, mouseY, e == hovered, partialTick);
        // Only the visible entries are drawn in this stub; the game's list also draws its
        // background, separators and a scrollbar when the content overflows.
        graphics.disableScissor();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) return false;
        E entry = getEntryAtPosition(event.x(), event.y());
        // The clicked entry does not become the list's focused child in this stub, as it does in
        // the game, and no scrollbar drag can start.
        return entry != null && entry.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (!isMouseOver(x, y)) return false;
        setScrollAmount(scrollAmount - scrollY * defaultEntryHeight / 2.0);
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    /** One row; the list sets its rectangle, the content area is inset by 2 px. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private int x;
        private int y;
        private int width;
        private int height;

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public int getX() { return x; }
        public int getY() { return y; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public void setX(int x) { this.x = x; }
        public void setY(int y) { this.y = y; }
        public void setWidth(int width) { this.width = width; }
        public void setHeight(int height) { this.height = height; }

        public int getContentX() { return x + 2; }
        public int getContentY() { return y + 2; }
        public int getContentWidth() { return width - 4; }
        public int getContentHeight() { return height - 4; }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }
    }
}
