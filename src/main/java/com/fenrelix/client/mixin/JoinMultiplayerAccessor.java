/*
 * Exposes the multiplayer screen's private server selection list through a generated getter.
 */
package com.fenrelix.client.mixin;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(JoinMultiplayerScreen.class)
public interface JoinMultiplayerAccessor {
    /**
     * Mixin generates the body; callers cast the screen to this interface to call it.
     */
    @Accessor("serverSelectionList")
    ServerSelectionList noway$list();
}
