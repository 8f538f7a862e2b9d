/*
 * Mixin accessor reading the header and footer components currently held by the tab list overlay.
 */
package com.fenrelix.client.mixin;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerTabOverlay.class)
public interface TabHeaderAccessor {
    @Accessor("header") Component noway$header();
    @Accessor("footer") Component noway$footer();
}
