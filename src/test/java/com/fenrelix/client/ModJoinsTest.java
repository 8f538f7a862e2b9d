package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrelix.client.mixin.TabHeaderAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/** Settings of the mod's modules that reach the game's drawing, driven by the user's keys and mouse. */
class ModJoinsTest {

    /** One GUI frame that keeps the text lines and the fills it drew. */
    private static final class Frame extends GuiGraphicsExtractor {
        final List<String> lines = new ArrayList<>();
        final List<int[]> fills = new ArrayList<>();

        Frame(Minecraft mc) {
            super(mc, new GuiRenderState(), 0, 0);
        }

        @Override
        public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
            StringBuilder s = new StringBuilder();
            text.accept((i, style, c) -> { s.appendCodePoint(c); return true; });
            lines.add(s.toString());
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
}
