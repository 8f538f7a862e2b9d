// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A full-window menu. Minecraft.setScreen calls init(width, height): the first time it builds the
 * widgets with init(), later calls (window resizes) lay them out again with repositionElements().
 * Input goes to the children: clicks to the one under the mouse (which takes focus), keys and
 * typed characters to the focused one.
 */
public abstract class Screen implements GuiEventListener, Renderable {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft != null ? minecraft.font : null;
    }

    public Component getTitle() {
        return title;
    }

    // ---- life cycle ----

    public void init(int width, int height) {
        if (minecraft == null) minecraft = Minecraft.getInstance();
        if (font == null && minecraft != null) font = minecraft.font;
        this.width = width;
        this.height = height;
        // Fabric API drops the screen's own events before each init and fires AFTER_INIT after it.
        ScreenEvents.clearScreenEvents(this);
        if (!initialized) {
            init();
        } else {
            repositionElements();
        }
        initialized = true;
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() {
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        ScreenEvents.clearScreenEvents(this);
        repositionElements();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void repositionElements() {
        rebuildWidgets();
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused((GuiEventListener) null);
        init();
    }

    public void added() {
    }

    public void removed() {
    }

    public void tick() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onFilesDrop(List<Path> files) {
    }

    // ---- widgets ----

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    /** Takes a widget off the screen (drawing and input); used by Fabric's Screens.getWidgets view. */
    public void removeWidget(GuiEventListener widget) {
        renderables.remove(widget);
        children.remove(widget);
        if (focused == widget) setFocused((GuiEventListener) null);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    // ---- drawing ----

    /** Background, then the screen itself on a new layer, then the subtitles. */
    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        ScreenEvents.afterBackground(this).invoker().afterBackground(this, graphics, mouseX, mouseY, partialTick);
        graphics.nextStratum();
        extractRenderState(graphics, mouseX, mouseY, partialTick);
        ScreenEvents.afterExtract(this).invoker().afterExtract(this, graphics, mouseX, mouseY, partialTick);
        if (minecraft.gui != null) minecraft.gui.extractDeferredSubtitles();
    }

    /**
     * A flat dimming fill in this stub, unlike the game, which blurs the world behind the screen
     * when in a world and draws the menu panorama otherwise.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // dim whatever is behind the screen
        graphics.fill(0, 0, width, height, 0xA0101010);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : renderables) r.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    // ---- input ----

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : children) {
            if (child.isMouseOver(event.x(), event.y()) && child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.mouseReleased(event);
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener child : children)
            if (child.isMouseOver(x, y)) return child.mouseScrolled(x, y, scrollX, scrollY);
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Only Escape is handled before the focused child in this stub, unlike the game, where Tab
        // and the arrow keys also move focus between the children.
        return focused != null && focused.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    // ---- helpers ----

    /** The lines of an item's tooltip: its name, then what Fabric API's ItemTooltipCallback listeners make of them. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        // Only the hover name is built here, unlike the game, which takes the lines from the
        // stack's own tooltip (lore, enchantments and the like) with the player's advanced-tooltip
        // setting; here the flag is always NORMAL and the context EMPTY.
        if (!stack.isEmpty()) lines.add(stack.getHoverName());
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines);
        return lines;
    }

    /** Runs what a clicked chat component asks for: copy its text, or put a command in the chat box. */
    protected static void defaultHandleGameClickEvent(ClickEvent event, Minecraft minecraft, Screen screen) {
        // Any other click event does nothing in this stub, unlike the game, which also opens links
        // after a confirm screen and runs commands.
        if (event instanceof ClickEvent.CopyToClipboard copy) {
            minecraft.keyboardHandler.setClipboard(copy.value());
        } else if (event instanceof ClickEvent.SuggestCommand suggest) {
            if (screen instanceof ChatScreen chat) chat.insertText(suggest.command(), true);
            else minecraft.setScreen(new ChatScreen(suggest.command(), false));
        }
    }
}
