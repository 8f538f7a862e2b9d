package com.fenrelix.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.Items;

/**
 * GUI Scale override: instead of one global Minecraft setting, the GUI you
 * are looking at gets its own size (a separate number for inventories and
 * another for menus; the HUD keeps the vanilla setting), applied for as
 * long as that screen is open.
 *
 * 0 = like vanilla: inventories then answer to the global setting exactly
 * like anything else. That is also the marker to restore the option once
 * we touched it. Chat and our own screens are left alone.
 */
public final class GuiScale {
    private GuiScale() {}

    static Modules.Module module() {
        return new Modules.Module("guiscale", "GUI Scale",
                "Separate size for inventories and menus, the HUD keeps its own (0 = like vanilla)", false)
                .num("Inventory", 0, 0, 6, "").num("Menus", 0, 0, 6, "")
                .isNew().icon(Items.SPYGLASS);
    }

    /**
     * Returns 0 (keep vanilla) when the module is missing or inactive, when no screen is open, and
     * for chat. Containers use Inventory and every other screen uses Menus.
     */
    static int target(Screen s) {
        Modules.Module m = Modules.byId("guiscale");
        if (m == null || !m.active() || s == null) return 0;
        if (s instanceof ChatScreen) return 0;
        // Screens whose class is under com.fenrelix. keep whatever scale is currently active.
        if (s.getClass().getName().startsWith("com.fenrelix.")) return 0;
        return s instanceof AbstractContainerScreen<?>
                ? m.num("Inventory")
                : m.num("Menus");
    }

    // true while the window scale currently comes from this module
    private static boolean overridden;

    public static void apply(Minecraft mc, Screen s) {
        int want = target(s);
        // leaving the range where we asked AND returning to vanilla:
        // give the value back to the options (once)
        if (want <= 0 && !overridden) return;
        Window w = mc.getWindow();
        // Both paths go through calculateScale, so the same fitting rules as the vanilla option
        // apply.
        int scale = w.calculateScale(want > 0 ? want : mc.options.guiScale().get(), mc.isEnforceUnicode());
        if (scale != w.getGuiScale()) w.setGuiScale(scale);
        // Cleared once the option value is restored, so later calls with 0 return early.
        overridden = want > 0;
    }
}
