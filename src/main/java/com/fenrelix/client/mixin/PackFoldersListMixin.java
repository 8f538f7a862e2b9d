package com.fenrelix.client.mixin;

import com.fenrelix.client.PackFolders;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rebuilds the available-packs list through {@link PackFolders#arrange}, keeping the
 * header row first. With a non-blank search query the list is left untouched when
 * {@link PackFolders#searchAll()} is set; otherwise only packs in the current folder
 * are kept.
 */
@Mixin(TransferableSelectionList.class)
public abstract class PackFoldersListMixin extends ObjectSelectionList<TransferableSelectionList.Entry> {
    @Shadow
    @Final
    private Component title;
    @Shadow
    @Final
    private PackSelectionScreen screen;

    private PackFoldersListMixin(final Minecraft minecraft, final int width, final int height, final int y,
            final int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    /**
     * Runs after vanilla has filled the list. With require = 0, a missing target skips the hook
     * instead of failing to load.
     */
    @Inject(method = "updateList", at = @At("TAIL"), require = 0)
    private void noway$folders(
            final Stream<PackSelectionModel.Entry> entries, final PackSelectionModel.EntryBase sourceScreen,
            final CallbackInfo ci) {
        if (!PackFolders.active()) {
            return;
        }
        // Only the available-packs list is rearranged, identified by its title's translation key.
        // The selected list is never touched.
        if (!(this.title.getContents() instanceof TranslatableContents contents)
                || !"pack.available.title".equals(contents.getKey())) {
            return;
        }
        PackSelectionScreenAccessor acc = (PackSelectionScreenAccessor) this.screen;
        EditBox box = acc.noway$search();
        // A missing search box counts as an empty query.
        String query = box == null ? "" : box.getValue();
        // Searching across all folders: keep vanilla's filtered list as it is.
        if (!query.isBlank() && PackFolders.searchAll()) {
            return;
        }
        List<TransferableSelectionList.Entry> original = new ArrayList<>(this.children());
        if (original.isEmpty()) {
            return;
        }
        // The first child is the header row, and every later child is a pack.
        TransferableSelectionList.Entry header = original.get(0);
        List<TransferableSelectionList.Entry> packs = new ArrayList<>(original.subList(1, original.size()));
        // While searching, only keep matches inside the current folder.
        if (!query.isBlank()) {
            String cur = PackFolders.current;
            // A pack with no folder is compared under the empty folder name.
            packs.removeIf(e -> {
                String f = PackFolders.folderOf(e.getPackId());
                return !((f == null ? "" : f).equals(cur));
            });
        }
        // The callback re-runs the screen's filter with the search box's current value.
        List<TransferableSelectionList.Entry> result = PackFolders.arrange(
                (TransferableSelectionList) (Object) this, packs, () -> acc.noway$update(box == null ? "" : box.getValue()));
        this.clearEntries();
        // The header is re-added first, with its height of 13 given explicitly.
        this.addEntry(header, 13);
        for (TransferableSelectionList.Entry entry : result) {
            this.addEntry(entry);
        }
        // The entry count changed, so the scroll position is clamped to the new length.
        this.refreshScrollAmount();
    }
}
