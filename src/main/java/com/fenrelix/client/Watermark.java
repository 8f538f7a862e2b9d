/*
 * Draws the brand mark 104 wide at the top-left corner, except while the loading vortex is on and
 * covers the open screen.
 */
package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class Watermark {
    private static final float SHOW_W = 104f;

    public static void draw(GuiGraphicsExtractor g, Minecraft mc) {
        if (mc.screen != null && LoadingVortex.on() && LoadingVortex.covers(mc.screen)) return;
        BrandLogo.MARK.draw(g, 7f, 6f, SHOW_W, 1f, true);
    }
}
