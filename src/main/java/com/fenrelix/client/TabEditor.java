package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/** Tablist polish: clear background, toggle mode, self/friend highlights and ping display.
 * Flags come from the "tabclear" module; all hooks stay inert while off. */
public final class TabEditor {
    private TabEditor() {}

    static Modules.Module mod() { return Modules.byId("tabclear"); }

    public static boolean on() { Modules.Module m = mod(); return m != null && m.active(); }
    /**
     * Always false while the module is off or unregistered.
     */
    public static boolean opt(String id) { return on() && mod().flag(id); }

    /** Sorted entries for the current draw, in cell order. */
    private static List<PlayerInfo> infos = List.of();
    /**
     * Index of the next 8px player cell in this frame, reset by begin().
     */
    private static int cell;
    private static PlayerInfo current;
    private static boolean open;
    private static Level lastLevel;

    static void init() {
        ClientPlayConnectionEvents.JOIN.register(
            (h, s, mc) -> open = false);
        ClientPlayConnectionEvents.DISCONNECT.register(
            (h, mc) -> open = false);
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // a world change closes the toggled list
            if (mc.level != lastLevel) { lastLevel = mc.level; open = false; }
            boolean toggle = opt("toggle tab");
            // the key only toggles while no screen is open
            while (mc.options.keyPlayerList.consumeClick()) if (toggle && mc.screen == null) open = !open;
            if (!toggle) open = false;
        });
    }

    /** Toggle mode: the toggled state replaces the held tab key. */
    public static boolean tabDown(boolean held) { return opt("toggle tab") ? open : held; }

    /** Dev console: opens the tablist for feature tests. */
    static void devToggle() { open = !open; }

    /** Moves the own player to the top when enabled and remembers the order for this frame. */
    public static List<PlayerInfo> sort(List<PlayerInfo> l) {
        Minecraft mc = Minecraft.getInstance();
        if (opt("move self to top") && mc.player != null) {
            // index 0 is already on top
            for (int i = 1; i < l.size(); i++) if (l.get(i).getProfile().id().equals(mc.player.getUUID())) {
                // Works on a copy; the list passed in is not modified.
                List<PlayerInfo> n = new ArrayList<>(l);
                n.add(0, n.remove(i));
                l = n; break;
            }
        }
        // fill maps cell indexes into this list, so sort must run before the frame's fills.
        infos = l;
        return l;
    }

    public static void begin() { cell = 0; current = null; }

    /** Replaces the tablist fills: "clear box" drops them, the 8px player cells get the
     * self/friend highlights. */
    public static void fill(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        if (!on()) { g.fill(x0, y0, x1, y1, color); return; }
        Modules.Module m = mod();
        if (!m.flag("clear box")) g.fill(x0, y0, x1, y1, color);
        // Any 8px-high fill is taken as a player cell and consumes the next entry. This assumes
        // cells are filled in sorted order.
        if (y1 - y0 != 8) return; // only player cells are 8px high
        int i = cell++;
        current = i < infos.size() ? infos.get(i) : null;
        if (current == null) return;
        Minecraft mc = Minecraft.getInstance();
        // The self highlight takes precedence over the friend highlight.
        if (m.flag("highlight self") && mc.player != null
                && current.getProfile().id().equals(mc.player.getUUID()))
            g.fill(x0, y0, x1, y1, m.colorVal("Self Color"));
        else if (m.flag("highlight friends") && ClanHighlight.is(current.getProfile().name()))
            g.fill(x0, y0, x1, y1, m.colorVal("Friends Color"));
    }

    /** Draws the name; with player heads disabled, users of the extension get the NoWay icon. */
    public static void name(GuiGraphicsExtractor g, Font f,
                            Component c, int x, int y, int color) {
        if (!on()) { g.text(f, c, x, y, color); return; }
        // current is the player of the latest cell fill, so this must follow that cell's fill.
        if (opt("disable player head") && logo() && current != null && NowayNet.uses(current.getProfile().id()))
            TabIcon.draw(g, x, y, NowayNet.hasOut(current.getProfile().id()));
        g.text(f, c, x, y, color, mod().flag("name shadow"));
    }

    /** true when the module is off or its "noway logo" flag is set */
    public static boolean logo() { return !on() || mod().flag("noway logo"); }

    /** Width of the ping column: narrower with the ping hidden, wider for the number. */
    public static int pingRoom(int vanilla) {
        if (opt("hide ping")) return vanilla - 10;
        // Widened by the text width of "999ms" minus the 10px the icon used.
        if (opt("ping as number")) return vanilla + PlainFont.get().width("999ms") - 10;
        return vanilla;
    }

    /** Hide ping / ping as number replace the icon column. true = handled, the icon is skipped. */
    public static boolean ping(GuiGraphicsExtractor g, int width, int x, int y,
                               PlayerInfo p) {
        if (opt("hide ping")) return true;
        if (!opt("ping as number")) return false;
        int ms = p.getLatency();
        String t = ms <= 0 ? "-" : ms + "ms";
        // Unknown (0 or below) and 200ms or more share the dimmest color. Below 80 is brightest.
        int c = ms <= 0 ? 0xFF7E818A : ms < 80 ? 0xFFF4F5F8 : ms < 200 ? 0xFFB8BBC4 : 0xFF7E818A;
        Font f = PlainFont.get();
        // Right-aligned, 1px inside the column.
        g.text(f, t, x + width - f.width(t) - 1, y, c, mod().flag("name shadow"));
        return true;
    }
}
