/*
 * Registers six modules, each with a settings category, and wires up their start-up, ticking and
 * dev commands. init sets up ConfirmDisconnect and StatSearch and adds the screenshot preview as
 * the last HUD element. tick forwards to three classes. dev splits a command into
 * whitespace-separated words, picks a handler by the first word and returns whether the command
 * was handled.
 */
package com.fenrelix.client;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.achievement.StatsScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;

/** Pack A: registers, initialises and ticks its modules and handles its dev commands. */
final class PackA {

    private PackA() {}

    static void register() {
        add(NoAdvancementToast.module(), "Visuals");
        add(ConfirmDisconnect.module(), "Controls");
        add(AutoText.module(), "Chat");
        add(GuiScale.module(), "Visuals");
        add(ScreenshotPlus.module(), "Controls");
        add(StatSearch.module(), "Info");
    }

    /**
     * Adds the module to the global list and files its id under the given category.
     */
    private static void add(Modules.Module m, String category) {
        Modules.ALL.add(m);
        Modules.cat(m.id, category);
    }

    static void init() {
        ConfirmDisconnect.init();
        StatSearch.init();
        // Added last, so the preview is drawn after the HUD elements registered before it.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("noway", "screenshot_preview"),
                ScreenshotPlus::draw);
    }

    static void tick(Minecraft mc) {
        MouseTracker.tick(mc);
        AutoText.tick(mc);
        ScreenshotPlus.tick(mc);
    }

    /** The dev bridge's pack-A lines; false for unknown or malformed commands. */
    static boolean dev(Minecraft mc, String cmd) {
        // A missing argument throws an index error, and a bad number or unknown module id throws a
        // runtime exception. The catch below turns any of these into false.
        String[] a = cmd.trim().split("\\s+");
        try {
            return switch (a[0]) {
                // flip any toggle or setting directly
                case "aon" -> { Modules.byId(a[1]).enabled = on(a[2]); yield true; }
                case "aflag" -> { Modules.byId(a[1]).o.flags.put(a[2], on(a[3])); yield true; }
                // Sets the module's main slider value, for example "aval outlinecolor 200".
                case "aval" -> { Modules.byId(a[1]).o.val = Integer.parseInt(a[2]); yield true; }
                // Underscores stand for spaces in setting names: "anum outlinecolor Fill_opacity
                // 40" sets "Fill opacity" to 40.
                case "anum" -> { Modules.byId(a[1]).o.nums.put(a[2].replace('_', ' '), Integer.parseInt(a[3])); yield true; }
                // Forces full alpha: "#00FF00" becomes 0xFF00FF00. Eight hex digits above 7FFFFFFF
                // overflow parseInt, and the command returns false.
                case "acolor" -> { Modules.byId(a[1]).o.colors.put(a[2].replace('_', ' '),
                    0xFF000000 | Integer.parseInt(a[3].replace("#", ""), 16)); yield true; }
                case "achoice" -> { Modules.byId(a[1]).o.choices.put(a[2].replace('_', ' '), Integer.parseInt(a[3])); yield true; }
                // show a module toast
                case "corztoast" -> { CorzPack.devToast(Modules.byId(a[1]).name, on(a[2])); yield true; }
                // Returns whatever HoloMap.dev reports, with the full command passed on.
                case "map", "mapzoom", "mappan", "mapcenter" -> HoloMap.dev(mc, cmd);
                // swing the main-hand arm
                case "corzswing" -> { if (mc.player != null) mc.player.swing(InteractionHand.MAIN_HAND); yield true; }
                case "confirmdisc" -> { ConfirmDisconnect.devArm(); yield true; }
                // auto text one-shot: list it, send an entry, or open its editor
                case "autotext" -> { AutoText.dev(mc, cmd.trim().substring(8)); yield true; }
                // add an entry: autotextadd <key> <words...>  e.g.  autotextadd 49 RESTART
                case "autotextadd" -> { var e = new AutoText.Entry();
                    // Example: "autotextadd 49 RESTART" binds key code 49. The split with limit 3
                    // keeps every space in the text. With no text, the index error makes the
                    // command return false.
                    e.key = Integer.parseInt(a[1]);
                    e.text = cmd.trim().split("\\s+", 3)[2];
                    AutoText.ENTRIES.add(e); AutoText.save(); yield true; }
                case "autotextedit" -> { mc.setScreen(new AutoTextScreen(null)); yield true; }  // the configurator
                case "ainv" -> { if (mc.player != null) mc.setScreen(new InventoryScreen(mc.player)); yield true; }
                case "screenshot" -> { ScreenshotPlus.dev(mc); yield true; }
                // Without arguments the values default to 120 and 20.
                case "freelook" -> { Perspective.dev(mc, a.length > 1 ? Float.parseFloat(a[1]) : 120f,
                                                         a.length > 2 ? Float.parseFloat(a[2]) : 20f); yield true; }
                case "freelookoff" -> { Perspective.devOff(mc); yield true; }
                // open the vanilla stats screen
                case "astats" -> { if (mc.player != null) mc.setScreen(new StatsScreen(mc.screen, mc.player.getStats())); yield true; }
                // Strips the ten-letter command word and passes the rest as the query, or an empty
                // string when nothing follows.
                case "statsearch" -> { StatSearch.dev(cmd.trim().length() > 10 ? cmd.trim().substring(10).trim() : ""); yield true; }
                default -> false;
            };
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Exact, case-sensitive match on on, true or 1; any other word means off.
     */
    private static boolean on(String s) { return s.equals("on") || s.equals("true") || s.equals("1"); }
}
