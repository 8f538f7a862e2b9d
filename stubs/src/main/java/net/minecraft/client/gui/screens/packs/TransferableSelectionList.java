// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.packs;

import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** One side of the pack screen: a header row with the title, then one row per pack. */
public class TransferableSelectionList extends ObjectSelectionList<TransferableSelectionList.Entry> {
    private final PackSelectionScreen screen;
    private final Component title;

    public TransferableSelectionList(Minecraft minecraft, PackSelectionScreen screen, int width, int height, Component title) {
        super(minecraft, width, height, 33, 36);
        this.screen = screen;
        this.title = title;
    }

    /** Refills the rows from the model entries; transferTarget is the pack just moved, if any. */
    public void updateList(Stream<PackSelectionModel.Entry> entries, PackSelectionModel.EntryBase transferTarget) {
        clearEntries();
        addEntry(new HeaderEntry(), 13);
        entries.forEach(e -> addEntry(new PackEntry(e)));
        refreshScrollAmount();
    }

    @Override
    public int getRowWidth() {
        return width - 4;
    }

    public abstract class Entry extends ObjectSelectionList.Entry<TransferableSelectionList.Entry> {
        public abstract String getPackId();
    }

    private class HeaderEntry extends Entry {
        @Override
        public String getPackId() {
            return "";
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            graphics.centeredText(minecraft.font, title, getX() + getWidth() / 2, getContentY(), 0xFFFFFFFF);
        }

        @Override
        public Component getNarration() {
            return title;
        }
    }

    /** A pack row; a double click (or keyboardSelection) moves it to the other side. */
    public class PackEntry extends Entry {
        private final PackSelectionModel.Entry pack;

        public PackEntry(PackSelectionModel.Entry pack) {
            this.pack = pack;
        }

        @Override
        public String getPackId() {
            return pack.getId();
        }

        public void keyboardSelection() {
            if (pack.isSelected()) pack.unselect();
            else pack.select();
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            if (doubleClick) keyboardSelection();
            return true;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Only the id is drawn; the game's row shows the pack icon, title and description.
            graphics.text(minecraft.font, pack.getId(), getContentX() + 34, getContentY() + 1, 0xFFFFFFFF, false);
        }

        @Override
        public Component getNarration() {
            return Component.literal(pack.getId());
        }
    }
}
