/*
 * Drives module settings through user input and checks the result in what a drawn frame contains:
 * the Sell Hub scrollbars, the tab list's header and footer, and the drop key. Drawn captures a
 * frame's fills and strings, UserInput feeds keys, clicks, scrolls and typing, and click() finds
 * and presses a widget on the open screen. Each test snapshots the shared state it touches (config
 * files, the market's static tables and fields, module flags, the tab list's text, a hotbar slot)
 * and restores it in finally.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrelix.client.mixin.TabHeaderAccessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector2f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/** Settings of the mod's modules that reach the game's drawing, driven by the user's keys and mouse. */
class ModJoinsTest {

    /** Top and bottom of the scrollbar thumb a frame of the open screen drew: its 3 px wide bright fill. */
    private static int[] thumb(Minecraft mc) {
        // Keeps the last matching fill in drawing order, so if several 3 px bright fills are drawn
        // the last one wins; returns null when none is drawn.
        int[] t = null;
        for (Drawn.Fill r : Drawn.screen(mc, 0, 0).fills)
            if (r.plain() && r.x1() - r.x0() == 3 && r.color() == 0x80FFFFFF) t = new int[] {r.y0(), r.y1()};
        return t;
    }

    /** Clicks the middle of the open screen's first widget that passes the test. */
    private static void click(Minecraft mc, Predicate<Object> widget) {
        // Takes the first matching child in the screen's order; orElseThrow fails the test when
        // nothing matches, and the cast assumes the match is an AbstractWidget.
        AbstractWidget w = (AbstractWidget) mc.screen.children().stream().filter(widget).findFirst().orElseThrow();
        UserInput.click(mc, w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    /**
     * Job 132: the Sell Hub's item grid and market list have scrollbars whose thumbs show the
     * visible share and follow the wheel along their tracks.
     */
    @Test
    void sellHubScrollbarsFollowTheWheel() throws Exception {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Path config = FabricLoader.getInstance().getConfigDir();
        Path snap = config.resolve("noway-market-snap.json"), modules = config.resolve("noway.json");
        // Null means the file did not exist, so finally deletes it instead of writing the old
        // bytes back.
        byte[] snapWas = Files.exists(snap) ? Files.readAllBytes(snap) : null;
        byte[] modulesWas = Files.exists(modules) ? Files.readAllBytes(modules) : null;
        // Copies of the market's static tables and fields, restored in finally because parse below
        // changes them for every later test.
        Map<String, SellMarket.Entry> market = new LinkedHashMap<>(SellMarket.ALL);
        List<Object[]> snaps = new ArrayList<>(SellMarket.SNAPS);
        Map<String, Double> prices = new HashMap<>(SellPack.PRICE);
        long loadedAt = SellMarket.loadedAt;
        String status = SellMarket.status;
        try {
            // The market list as its host sends it, 100 items, fetched just now: the hub fetches
            // nothing itself.
            StringBuilder days = new StringBuilder();
            // Builds 100 comma-separated entries, with no comma before the first; for i = 3 the
            // key is material:zztest_3 and its single day row has 13 as its second value.
            for (int i = 0; i < 100; i++)
                days.append(i == 0 ? "" : ",").append("\"material:zztest_").append(i).append("\":[[\"2025-01-01\",")
                        .append(10 + i).append(",1]]");
            SellMarket.loadedAt = System.currentTimeMillis();
            SellMarket.parse("{\"shopDaily\":{" + days + "}}");

            Modules.byId("sellstats").openSettings(null);   // the gear on its card
            click(mc, w -> w instanceof Button b && b.getMessage().getString().equals("OPEN SELL HUB"));
            click(mc, EditBox.class::isInstance);   // the search box
            // Typing the prefix all test items share narrows the grid to just those 100.
            UserInput.type(mc, "zztest");
            // 100 items are 12 rows of 9, 8 of them shown on a 158 px track: a 105 px thumb with
            // 53 px to travel in 4 steps.
            int[] top = thumb(mc);
            // 158 × 8 / 12 = 105.3, so the thumb is 105 px tall; 158 − 105 = 53 px spread over 12
            // − 8 = 4 steps is 13.25, so one notch moves the thumb down 13 px.
            assertEquals(105, top[1] - top[0]);
            UserInput.scroll(mc, 10, 10, -1);
            assertEquals(top[0] + 13, thumb(mc)[0]);

            // Finds where the fourth tab was drawn and clicks 2 px inside its corner.
            Vector2f tab = Drawn.screen(mc, 0, 0).at(SellHub.TABS[3]);
            UserInput.click(mc, tab.x + 2, tab.y + 2);
            // 9 of the 100 market rows on a 161 px track: a 14 px thumb, which the wheel takes to
            // the track's end.
            top = thumb(mc);
            // 161 × 9 / 100 = 14.5, so the thumb is 14 px tall.
            assertEquals(14, top[1] - top[0]);
            // 100 notches are more than the 100 − 9 = 91 rows there are to pass, so the thumb
            // stops at the end of the track, its lower edge 161 px below where its top started.
            for (int i = 0; i < 100; i++) UserInput.scroll(mc, 10, 10, -1);
            assertEquals(top[0] + 161, thumb(mc)[1]);
        } finally {
            mc.setScreen(null);
            // Rebuilt while holding ALL's own lock, so code that locks on it never sees it half
            // filled.
            synchronized (SellMarket.ALL) {
                SellMarket.ALL.clear();
                SellMarket.ALL.putAll(market);
            }
            SellMarket.SNAPS.clear();
            SellMarket.SNAPS.addAll(snaps);
            SellPack.PRICE.clear();
            SellPack.PRICE.putAll(prices);
            SellMarket.loadedAt = loadedAt;
            SellMarket.status = status;
            if (snapWas == null) Files.deleteIfExists(snap); else Files.write(snap, snapWas);
            if (modulesWas == null) Files.deleteIfExists(modules); else Files.write(modules, modulesWas);
        }
    }

    /** Job 33: the tab list's header and footer, each hidden by its flag while the tab key is held. */
    @Test
    void tabListHidesHeaderAndFooterByTheirFlags() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module tab = Modules.byId("tabclear");
        boolean was = tab.enabled, head = tab.flag("disable header"), foot = tab.flag("disable footer");
        PlayerTabOverlay list = mc.gui.getTabList();
        // The header and footer as they were, read through the accessor and put back in finally.
        Component header = ((TabHeaderAccessor) list).noway$header(), footer = ((TabHeaderAccessor) list).noway$footer();
        // What the server sends for the list.
        list.setHeader(Component.literal("Welcome to the server"));
        list.setFooter(Component.literal("Vote for us"));
        try {
            tab.enabled = true;
            // Held rather than tapped, because the game draws the list only while Tab is down; it
            // is released in finally.
            UserInput.press(mc, GLFW.GLFW_KEY_TAB, 0);
            assertTrue(Drawn.hud(mc).strings().containsAll(List.of("Welcome to the server", "Vote for us")));

            // Each flag is changed while Tab is still held, and the next HUD frame must show the
            // change at once.
            tab.o.flags.put("disable header", true);
            List<String> lines = Drawn.hud(mc).strings();
            assertFalse(lines.contains("Welcome to the server"));
            assertTrue(lines.contains("Vote for us"));

            tab.o.flags.put("disable footer", true);
            assertFalse(Drawn.hud(mc).strings().contains("Vote for us"));
        } finally {
            UserInput.release(mc, GLFW.GLFW_KEY_TAB, 0);
            tab.enabled = was;
            tab.o.flags.put("disable header", head);
            tab.o.flags.put("disable footer", foot);
            list.setHeader(header);
            list.setFooter(footer);
        }
    }

    /** Job 68: Q throws the whole held stack, Ctrl+Q one item ("invert"); with the module off, vanilla's rule. */
    @Test
    void dropKeyThrowsTheWholeStackAndCtrlOneItem() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module drop = Modules.byId("dropstack");
        boolean was = drop.enabled;
        try {
            drop.enabled = true;
            player.getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 10));
            // Q with no modifier must throw all 10 items.
            UserInput.key(mc, GLFW.GLFW_KEY_Q, 0);
            Host.tick(1);
            assertTrue(player.getInventory().getItem(0).isEmpty());

            player.getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 10));
            // Control is held as a key and is also passed as Q's modifier bits, the way a real
            // keyboard reports it.
            UserInput.press(mc, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_MOD_CONTROL);
            UserInput.key(mc, GLFW.GLFW_KEY_Q, GLFW.GLFW_MOD_CONTROL);
            Host.tick(1);
            UserInput.release(mc, GLFW.GLFW_KEY_LEFT_CONTROL, 0);
            // One item of the refilled 10 thrown leaves 9.
            assertEquals(9, player.getInventory().getItem(0).getCount());

            drop.enabled = false;
            UserInput.key(mc, GLFW.GLFW_KEY_Q, 0);
            Host.tick(1);
            // With the module off, the game's Q throws one item: 9 becomes 8.
            assertEquals(8, player.getInventory().getItem(0).getCount());
        } finally {
            drop.enabled = was;
            // Emptied so the cobblestone does not carry over into later tests.
            player.getInventory().setItem(0, ItemStack.EMPTY);
        }
    }
}
