/*
 * Exposes private fields of container screens through generated getters: the slot under the mouse,
 * and the panel's size and top-left position.
 */
package com.fenrelix.client.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read access to the hovered slot and the container geometry. */
@Mixin(AbstractContainerScreen.class)
public interface HoveredSlotAccessor {
    /**
     * Read on each call, so it reflects whatever the screen last stored.
     */
    @Accessor("hoveredSlot")
    Slot noway$hovered();

    @Accessor("imageWidth")
    int noway$imageWidth();

    @Accessor("imageHeight")
    int noway$imageHeight();

    /**
     * Paired with topPos, this is the panel's screen position.
     */
    @Accessor("leftPos")
    int noway$leftPos();

    @Accessor("topPos")
    int noway$topPos();
}
