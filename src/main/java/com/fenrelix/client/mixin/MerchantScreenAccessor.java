/*
 * Exposes MerchantScreen's private shopItem int so it can be read from outside the screen.
 */
package com.fenrelix.client.mixin;

import net.minecraft.client.gui.screens.inventory.MerchantScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MerchantScreen.class)
public interface MerchantScreenAccessor {
    @Accessor("shopItem")
    int noway$shopItem();
}
