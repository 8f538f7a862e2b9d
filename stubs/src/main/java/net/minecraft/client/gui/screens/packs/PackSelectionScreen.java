// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.packs;

import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Available packs on the left, selected packs on the right, a search box above them. Closing
 * commits the selection (the output callback decides where to go next).
 */
public class PackSelectionScreen extends Screen {
    private final PackSelectionModel model;
    private EditBox search;
    private TransferableSelectionList availablePackList;
    private TransferableSelectionList selectedPackList;

    /**
     * packDir is ignored: there is no folder watching and no open-pack-folder button, which the
     * game's screen has.
     */
    public PackSelectionScreen(PackRepository repository, Consumer<PackRepository> output, Path packDir, Component title) {
        super(title);
        this.model = new PackSelectionModel(this::populateLists, repository, output);
    }

    @Override
    protected void init() {
        search = addRenderableWidget(new EditBox(font, width / 2 - 100, 20, 200, 16,
                Component.translatable("gui.packSelection.search")));
        search.setResponder(this::updateFilteredEntries);
        availablePackList = addRenderableWidget(new TransferableSelectionList(minecraft, this, 200, height - 80,
                Component.translatable("pack.available.title")));
        availablePackList.setX(width / 2 - 204);
        selectedPackList = addRenderableWidget(new TransferableSelectionList(minecraft, this, 200, height - 80,
                Component.translatable("pack.selected.title")));
        selectedPackList.setX(width / 2 + 4);
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 75, height - 30, 150, 20).build());
        populateLists();
    }

    private void populateLists() {
        updateFilteredEntries(search.getValue());
    }

    /** Shows the packs whose id contains the query, on both sides. */
    private void updateFilteredEntries(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        availablePackList.updateList(model.getUnselected().filter(e -> e.getId().toLowerCase(Locale.ROOT).contains(q)), null);
        selectedPackList.updateList(model.getSelected().filter(e -> e.getId().toLowerCase(Locale.ROOT).contains(q)), null);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        model.commit();
    }
}
