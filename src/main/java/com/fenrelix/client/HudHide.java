package com.fenrelix.client;

import net.minecraft.client.Minecraft;

/** Hides the whole HUD (like F1) while a module asks for it, and shows it
 *  again afterwards only if it was hidden here. */
public final class HudHide {
    private static boolean hid;

    public static void on() {
        Minecraft mc = Minecraft.getInstance();
        // If the player had already hidden the GUI, it stays theirs: hid stays false, so off()
        // will not show it again.
        if (hid || mc.level == null || mc.options.hideGui) return;
        hid = true;
        mc.options.hideGui = true;
    }

    public static void off() {
        if (!hid) return;
        hid = false;
        Minecraft.getInstance().options.hideGui = false;
    }
}
