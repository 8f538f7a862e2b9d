/*
 * Hooks the end of folder-based pack loading and hands the source's folder, pack type, pack
 * source, validator and the static discovered-pack selection config to PackFolders.discover.
 * Discover gets vanilla's output consumer, so any packs it reports join the same list. Vanilla's
 * packs have already been emitted by then.
 */
package com.fenrelix.client.mixin;

import com.fenrelix.client.PackFolders;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.validation.DirectoryValidator;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After vanilla folder discovery, lets {@link PackFolders} add further packs found
 * under the same folder, using the source's own type, source and validator.
 */
@Mixin(FolderRepositorySource.class)
public abstract class PackFoldersSourceMixin {
    @Shadow
    @Final
    private Path folder;
    @Shadow
    @Final
    private PackType packType;
    @Shadow
    @Final
    private PackSource packSource;
    @Shadow
    @Final
    private DirectoryValidator validator;
    /**
     * This static config is the one vanilla uses for packs found by folder scanning, so extra
     * packs get the same selection settings.
     */
    @Shadow
    @Final
    private static PackSelectionConfig DISCOVERED_PACK_SELECTION_CONFIG;

    /**
     * require = 0 lets the mod load even if loadPacks is not found, in which case no extra packs
     * are added.
     */
    @Inject(method = "loadPacks", at = @At("TAIL"), require = 0)
    private void noway$folders(final Consumer<Pack> output, final CallbackInfo ci) {
        // Catching Throwable also covers errors, not just exceptions. Any packs PackFolders passed
        // to output before it failed stay in the list.
        try {
            PackFolders.discover(
                    this.folder, this.packType, this.packSource, this.validator,
                    DISCOVERED_PACK_SELECTION_CONFIG, output);
        } catch (Throwable ignored) {
            // Never break vanilla pack discovery over the optional folder view.
        }
    }
}
