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
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/** Settings of the mod's modules that reach the game's drawing, driven by the user's keys and mouse. */
class ModJoinsTest {

    /** One GUI frame that keeps the text lines and the fills it drew. */
    private static final class Frame extends GuiGraphicsExtractor {
        final List<String> lines = new ArrayList<>();
        final Map<String, int[]> at = new HashMap<>();
        final List<int[]> fills = new ArrayList<>();

        Frame(Minecraft mc) {
            super(mc, new GuiRenderState(), 0, 0);
        }

        @Override
        public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
            StringBuilder s = new StringBuilder();
            text.accept((i, style, c) -> { s.appendCodePoint(c); return true; });
            lines.add(s.toString());
            at.put(s.toString(), new int[] {x, y});
            super.text(font, text, x, y, color, dropShadow);
        }

        @Override
        public void fill(int x0, int y0, int x1, int y1, int color) {
            fills.add(new int[] {x0, y0, x1, y1, color});
            super.fill(x0, y0, x1, y1, color);
        }
    }

    /** The lines of one HUD pass. */
    private static List<String> hud(Minecraft mc) {
        Frame f = new Frame(mc);
        mc.gui.extractRenderState(f, mc.getDeltaTracker());
        return f.lines;
    }

    /** A frame of the open screen. */
    private static Frame screen(Minecraft mc) {
        Frame f = new Frame(mc);
        mc.screen.extractRenderState(f, 0, 0, 0f);
        return f;
    }

    /** Top and bottom of the scrollbar thumb a frame of the open screen drew: its 3 px wide bright fill. */
    private static int[] thumb(Minecraft mc) {
        int[] t = null;
        for (int[] r : screen(mc).fills) if (r[2] - r[0] == 3 && r[4] == 0x80FFFFFF) t = new int[] {r[1], r[3]};
        return t;
    }

    /** Clicks the middle of the open screen's first widget that passes the test. */
    private static void click(Minecraft mc, Predicate<Object> widget) {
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
        byte[] snapWas = Files.exists(snap) ? Files.readAllBytes(snap) : null;
        byte[] modulesWas = Files.exists(modules) ? Files.readAllBytes(modules) : null;
        Map<String, SellMarket.Entry> market = new LinkedHashMap<>(SellMarket.ALL);
        List<Object[]> snaps = new ArrayList<>(SellMarket.SNAPS);
        Map<String, Double> prices = new HashMap<>(SellPack.PRICE);
        long loadedAt = SellMarket.loadedAt;
        String status = SellMarket.status;
        try {
            // The market list as its host sends it, 100 items, fetched just now: the hub fetches
            // nothing itself.
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < 100; i++)
                days.append(i == 0 ? "" : ",").append("\"material:zztest_").append(i).append("\":[[\"2025-01-01\",")
                        .append(10 + i).append(",1]]");
            SellMarket.loadedAt = System.currentTimeMillis();
            SellMarket.parse("{\"shopDaily\":{" + days + "}}");

            Modules.byId("sellstats").openSettings(null);   // the gear on its card
            click(mc, w -> w instanceof Button b && b.getMessage().getString().equals("OPEN SELL HUB"));
            click(mc, EditBox.class::isInstance);   // the search box
            UserInput.type(mc, "zztest");
            // 100 items are 12 rows of 9, 8 of them shown on a 158 px track: a 105 px thumb with
            // 53 px to travel in 4 steps.
            int[] top = thumb(mc);
            assertEquals(105, top[1] - top[0]);
            UserInput.scroll(mc, 10, 10, -1);
            assertEquals(top[0] + 13, thumb(mc)[0]);

            int[] tab = screen(mc).at.get(SellHub.TABS[3]);
            UserInput.click(mc, tab[0] + 2, tab[1] + 2);
            // 9 of the 100 market rows on a 161 px track: a 14 px thumb, which the wheel takes to
            // the track's end.
            top = thumb(mc);
            assertEquals(14, top[1] - top[0]);
            for (int i = 0; i < 100; i++) UserInput.scroll(mc, 10, 10, -1);
            assertEquals(top[0] + 161, thumb(mc)[1]);
        } finally {
            mc.setScreen(null);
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
        Component header = ((TabHeaderAccessor) list).noway$header(), footer = ((TabHeaderAccessor) list).noway$footer();
        // What the server sends for the list.
        list.setHeader(Component.literal("Welcome to the server"));
        list.setFooter(Component.literal("Vote for us"));
        try {
            tab.enabled = true;
            UserInput.press(mc, GLFW.GLFW_KEY_TAB, 0);
            assertTrue(hud(mc).containsAll(List.of("Welcome to the server", "Vote for us")));

            tab.o.flags.put("disable header", true);
            List<String> lines = hud(mc);
            assertFalse(lines.contains("Welcome to the server"));
            assertTrue(lines.contains("Vote for us"));

            tab.o.flags.put("disable footer", true);
            assertFalse(hud(mc).contains("Vote for us"));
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
            UserInput.key(mc, GLFW.GLFW_KEY_Q, 0);
            Host.tick(1);
            assertTrue(player.getInventory().getItem(0).isEmpty());

            player.getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 10));
            UserInput.press(mc, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_MOD_CONTROL);
            UserInput.key(mc, GLFW.GLFW_KEY_Q, GLFW.GLFW_MOD_CONTROL);
            Host.tick(1);
            UserInput.release(mc, GLFW.GLFW_KEY_LEFT_CONTROL, 0);
            assertEquals(9, player.getInventory().getItem(0).getCount());

            drop.enabled = false;
            UserInput.key(mc, GLFW.GLFW_KEY_Q, 0);
            Host.tick(1);
            assertEquals(8, player.getInventory().getItem(0).getCount());
        } finally {
            drop.enabled = was;
            player.getInventory().setItem(0, ItemStack.EMPTY);
        }
    }
}
