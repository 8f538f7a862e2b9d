/*
 * Draws the player's main inventory rows as a HUD module. module() declares the options and a Hud
 * whose size and draw both go through visible(), so hidden means size {0, 0} and nothing drawn.
 * init registers the hold key that the "HOLD KEY" mode checks. draw0 lays out 1 to 3 rows of 9
 * cells with an optional background and lock markers from LockSlots.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Your own inventory on screen at all times (or while a key is held): up to
 *  3 rows of the main inventory, optional glass, optional lock markers. */
final class InventoryHud {
    /**
     * Slot pitch in pixels; one cell holds a 16 px item with a 1 px inset.
     */
    static final int CELL = 18;
    /**
     * Set by module(); the rest of the class reads options from the module passed in.
     */
    static Modules.Module mod;
    /**
     * Null until init runs; visible() then treats the key as not held.
     */
    static KeyMapping holdKey;

    private InventoryHud() {}

    static Modules.Module module() {
        // Choice indices: Show 0 always, 1 while the key is held; Background 0 hotbar cells, 1
        // glass, 2 none; Rows default index 2 means 3 rows.
        mod = new Modules.Module("invhud", "Inventory HUD",
                "Your inventory on screen at all times", false)
                .choice("Show", 0, "ALWAYS", "HOLD KEY")
                .choice("Background", 0, "HOTBAR", "GLASS", "NONE")
                .choice("Rows", 2, "1", "2", "3")
                .flag("hide in menus", false, "Hide while a menu is open")
                .flag("show locks", true, "Show locked slots")
                .sizeOpt().pos(100, 100).isNew()
                .icon(Items.CHEST);
        mod.hud = new Modules.Hud() {
            public int[] size(Minecraft mc, Font f, Modules.Module m) {
                if (!visible(mc, m)) return new int[] {0, 0};
                // 9 * 18 + 4 = 166 wide; with 3 rows, 3 * 18 + 4 = 58 tall.
                return new int[] {9 * CELL + 4, rows(m) * CELL + 4};
            }
            public void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Modules.Module m) {
                if (!visible(mc, m)) return;
                draw0(g, mc, f, m);
            }
        };
        return mod;
    }

    static void init(KeyMapping.Category cat) {
        // Registered with no default binding, so "HOLD KEY" shows nothing until the user binds a
        // key.
        holdKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.invhud", InputConstants.UNKNOWN.getValue(), cat));
    }

    private static int rows(Modules.Module m) {
        // Index plus one, clamped to 1..3, so an out-of-range stored choice still gives a valid
        // row count.
        return Math.max(1, Math.min(3, m.choice("Rows") + 1));
    }

    private static boolean visible(Minecraft mc, Modules.Module m) {
        if (!m.active()) return false;
        // Shown in layout mode even without a player, so the box can be placed; cells then stay
        // empty.
        if (Modules.layoutMode) return true; // placeable even without a world
        if (mc.player == null || mc.player.isSpectator()) return false;
        if (m.flag("hide in menus") && mc.screen != null) return false;
        return m.choice("Show") == 0 || (holdKey != null && holdKey.isDown());
    }

    private static void draw0(GuiGraphicsExtractor g, Minecraft mc, Font f, Modules.Module m) {
        int rows = rows(m), w = 9 * CELL + 4, h = rows * CELL + 4;
        int bg = m.choice("Background");
        if (bg == 1) Holo.glass(g, 0, 0, w, h, 0.85f);
        Inventory inv = mc.player != null ? mc.player.getInventory() : null;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 9; c++) {
                // Skips the 9 hotbar slots: row 0 column 0 is slot 9, row 2 column 8 is slot 35.
                int idx = 9 + r * 9 + c; // rows 1..3 of the player inventory
                int x = 2 + c * CELL, y = 2 + r * CELL;
                if (bg == 0) { // hotbar-like cell look
                    g.fill(x, y, x + CELL, y + CELL, 0x90101114);
                    g.outline(x, y, CELL, CELL, 0x50C9CBD2);
                }
                ItemStack s = inv != null ? inv.getItem(idx) : ItemStack.EMPTY;
                if (!s.isEmpty()) {
                    g.item(s, x + 1, y + 1);
                    g.itemDecorations(f, s, x + 1, y + 1);
                }
                // The marker sits near the top-right corner of the cell, over the item.
                if (m.flag("show locks") && LockSlots.isLocked(idx))
                    LockSlots.icon(g, x + 12, y + 1);
            }
    }
}
