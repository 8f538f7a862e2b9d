/*
 * Gathers the inventory-tab modules into the shared module list under category labels, runs their
 * one-time setup, fans each tick out to the modules that need one, and answers developer text
 * commands. register adds the entries. init creates one key category and hands it to the modules
 * that take keys. dev matches the first word of a command and reports whether it handled it.
 */
package com.fenrelix.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.Identifier;

// Pack C: inventory modules. Registration, setup, ticking and dev commands live here.
final class PackC {
    private PackC() {}

    static void register() {
        // Chest Search already exists; it only moves into the inventory tab.
        Modules.byId("chestsearch").in("inventory").section("CONTAINERS");
        add(LockSlots.module().in("inventory"), "Controls");
        add(KeepCursor.module().in("inventory"), "Controls");
        add(HeldItem.module().in("inventory").section("HUD"), "Visuals");
        add(ItemChanges.module().in("inventory"), "Info");
        add(InventoryHud.module().in("inventory"), "Info");
        add(RecipeLookup.module().in("inventory"), "Info");
        add(AutoFish.module().in("inventory"), "Controls");
        add(KeepGoing.module().in("inventory"), "Controls");
        add(MouseMoves.rightModule().in("inventory"), "Controls");
        add(MouseMoves.collectModule().in("inventory"), "Controls");
        add(MouseMoves.shiftModule().in("inventory"), "Controls");
        add(MouseMoves.wheelModule().in("inventory"), "Controls");
    }

    /**
     * Appends the module to Modules.ALL and records its category label by id; every entry above
     * goes through here except chest search, which only changes tab.
     */
    private static void add(Modules.Module m, String cat) { Modules.ALL.add(m); Modules.cat(m.id, cat); }

    static void init() {
        // Keybinding category shared by this pack's keys.
        KeyMapping.Category cat = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("noway", "inventory"));
        HeldItem.init();
        KeepCursor.init();
        // LockSlots, InventoryHud and SellMacro take the shared key category; SellMacro and
        // TabEditor are set up here but get no entry in register.
        LockSlots.init(cat);
        ItemChanges.init();
        InventoryHud.init(cat);
        SellMacro.init(cat);
        TabEditor.init();
    }

    static void tick(Minecraft mc) { HeldItem.tick(mc); ItemChanges.tick(mc); AutoFish.tick(mc); KeepGoing.tick(mc); }

    static boolean dev(Minecraft mc, String c) {
        // Splits on runs of spaces after trimming; an empty command still yields one empty word,
        // which falls to default.
        String[] p = c.trim().split(" +");
        switch (p[0]) {
            case "slot" -> { if (mc.player != null) mc.player.getInventory().setSelectedSlot(Integer.parseInt(p[1])); }
            // Drops the first seven characters, "search" plus one space, so "search iron ore"
            // queries "iron ore" with inner spaces kept; a bare "search" queries the empty string.
            case "search" -> ChestSearch.devQuery(p.length >= 2 ? c.trim().substring(7) : "");
            case "tabtoggle" -> TabEditor.devToggle();
            case "invopen" -> { if (mc.player != null) mc.setScreen(new InventoryScreen(mc.player)); }
            case "cursor" -> {
                if (p.length >= 4 && p[1].equals("set")) KeepCursor.set(mc, Double.parseDouble(p[2]), Double.parseDouble(p[3]));
                // The log label: "cursor log foo" gives "foo", "cursor set 1 2" gives "set", and a
                // bare "cursor" gives "now".
                KeepCursor.log(mc, p.length >= 3 && p[1].equals("log") ? p[2] : p.length >= 2 ? p[1] : "now");
            }
            case "mdrag", "mwheel", "mslots" -> MouseMoves.dev(mc, p);
            case "lock" -> LockSlots.dev(mc, p);
            default -> { return false; }
        }
        return true;
    }
}
