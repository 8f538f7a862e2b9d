package com.fenrelix.client.mixin;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to the pack-selection search box, both pack list widgets, and the filter pass itself. */
@Mixin(PackSelectionScreen.class)
public interface PackSelectionScreenAccessor {
    /**
     * Callers here treat a null box as an empty query.
     */
    @Accessor("search")
    EditBox noway$search();

    @Accessor("availablePackList")
    TransferableSelectionList noway$available();

    @Accessor("selectedPackList")
    TransferableSelectionList noway$selected();

    /** Calls vanilla's private {@code updateFilteredEntries} with the given query. */
    @Invoker("updateFilteredEntries")
    void noway$update(String query);
}
