// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A screen over a menu: the container image (imageWidth x imageHeight) is centred at
 * (leftPos, topPos) and the menu's slots are drawn at their positions inside it. A click on a slot
 * (or outside the image, slot -999) goes through slotClicked to the game mode.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    private static final Identifier SLOT_HIGHLIGHT_BACK_SPRITE = Identifier.withDefaultNamespace("container/slot_highlight_back");
    private static final Identifier SLOT_HIGHLIGHT_FRONT_SPRITE = Identifier.withDefaultNamespace("container/slot_highlight_front");
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected Slot hoveredSlot;
    protected int leftPos;
    protected int topPos;
    /** The slots a left or right drag with a stack on the cursor has crossed since the press. */
    protected final Set<Slot> quickCraftSlots = new HashSet<>();
    /** A press with a stack on the cursor starts a drag (quick craft) with its button; the release ends it. */
    private boolean isQuickCrafting;
    private int quickCraftingButton;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    public T getMenu() {
        return menu;
    }

    /** Widgets, then the slots (noting the hovered one), then the labels, then the cursor stack. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // No container background is drawn here, unlike the game, whose subclasses draw it before
        // the slots.
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            boolean hovered = isHovering(slot, mouseX, mouseY);
            if (hovered) {
                hoveredSlot = slot;
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_HIGHLIGHT_BACK_SPRITE, slot.x - 4, slot.y - 4, 24, 24);
            }
            graphics.item(slot.getItem(), slot.x, slot.y);
            if (hovered)
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_HIGHLIGHT_FRONT_SPRITE, slot.x - 4, slot.y - 4, 24, 24);
        }
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty()) graphics.item(carried, mouseX - 8, mouseY - 8);
        extractTooltip(graphics, mouseX, mouseY);
    }

    /** The hovered slot's item tooltip, while nothing is on the cursor. */
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (menu.getCarried().isEmpty() && hoveredSlot != null && hoveredSlot.hasItem())
            graphics.setTooltipForNextFrame(font, hoveredSlot.getItem(), mouseX, mouseY);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    protected boolean isHovering(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - leftPos, y = mouseY - topPos;
        return x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17;
    }

    protected Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots)
            if (slot.isActive() && isHovering(slot, mouseX, mouseY)) return slot;
        return null;
    }

    private boolean outsideImage(double mouseX, double mouseY) {
        return mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight;
    }

    /**
     * A press with a stack on the cursor (left or right, no shift, no double click) starts a drag
     * and clicks nothing yet; any other press clicks the slot under it (or outside the window).
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        quickCraftSlots.clear();
        isQuickCrafting = !menu.getCarried().isEmpty() && !doubleClick && !event.hasShiftDown() && event.button() <= 1;
        quickCraftingButton = event.button();
        if (!isQuickCrafting) click(event, doubleClick);
        return true;
    }

    private void click(MouseButtonEvent event, boolean doubleClick) {
        Slot slot = findSlot(event.x(), event.y());
        if (slot != null) {
            ContainerInput input = doubleClick && event.button() == 0 && !menu.getCarried().isEmpty()
                    ? ContainerInput.PICKUP_ALL
                    : event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP;
            slotClicked(slot, slot.index, event.button(), input);
        } else if (outsideImage(event.x(), event.y())) {
            slotClicked(null, -999, event.button(), ContainerInput.PICKUP);
        }
    }

    /** A drag notes the slots it crosses (the spread of a quick craft). */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (super.mouseDragged(event, dragX, dragY)) return true;
        Slot slot = findSlot(event.x(), event.y());
        if (slot != null && isQuickCrafting && event.button() == quickCraftingButton) quickCraftSlots.add(slot);
        return true;
    }

    /**
     * Ends a drag: spread over two or more slots, each of them gets a QUICK_CRAFT click (the
     * spreading is the server's); else the release is a plain click where it happens.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (isQuickCrafting && event.button() == quickCraftingButton) {
            isQuickCrafting = false;
            if (quickCraftSlots.size() > 1) {
                // Each slot gets one QUICK_CRAFT click with the plain button, unlike the game,
                // which packs a start, a per-slot and an end step into the button value of
                // separate clicks.
                for (Slot slot : quickCraftSlots) slotClicked(slot, slot.index, quickCraftingButton, ContainerInput.QUICK_CRAFT);
            } else {
                click(event, false);
            }
        }
        quickCraftSlots.clear();
        return super.mouseReleased(event);
    }

    /** The wheel goes to the widgets; the slots take none here. */
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    /** The widgets first; then the inventory key closes the screen. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        // Only the inventory key is handled here, unlike the game, which also swaps the hovered
        // slot with a hotbar slot on the number keys and throws the hovered stack on the drop key.
        if (minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return false;
    }

    /** Sends one click on a slot (slotId -999: outside the window) to the game mode. */
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        if (slot != null) slotId = slot.index;
        minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, input, minecraft.player);
    }

    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        else super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
