/*
 * Adds drag-to-reorder to the multiplayer server list by watching the left mouse button after each
 * frame of that screen. When a JoinMultiplayerScreen opens, init resets the drag state and
 * registers a per-frame hook. frame grabs an online server row on a fresh press, starts dragging
 * after 4 px of vertical movement, and swaps the row with its neighbours as the cursor passes
 * their centres. Each swap changes both the saved server list and the visible row order through
 * the mixin invoker, keeping the two aligned by index.
 */
package com.fenrelix.client;

import com.fenrelix.client.mixin.JoinMultiplayerAccessor;
import com.fenrelix.client.mixin.SelectionListInvoker;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

/** Drag servers to reorder in the multiplayer list (grab right of the icon) — client-side only. */
public final class ServerDrag {
    private ServerDrag() {}

    /**
     * Drag state shared across frames: the held row (null when nothing is held), the cursor Y at
     * the press, whether the 4 px threshold has been passed, and the previous frame's button state
     * used to detect a new press.
     */
    private static Object entry;
    private static double startY;
    private static boolean dragging, wasDown;

    /** Mouse override: null = poll the mouse, else {down, x, y}. */
    public static double[] fake;

    public static void init() {
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            if (!(screen instanceof JoinMultiplayerScreen js)) return;
            entry = null;
            dragging = false;
            wasDown = true; // ignore a held click while the screen opens
            // The hook is registered on this screen instance, so it runs only while this screen is
            // drawn.
            ScreenEvents.afterExtract(screen).register((s, g, mx, my, dt) -> {
                try {
                    frame(mc, js, g, mx, my);
                } catch (Throwable ignored) { // field drift must never break the server screen
                    entry = null;
                    dragging = false;
                }
            });
        });
    }

    private static void frame(Minecraft mc, JoinMultiplayerScreen js, GuiGraphicsExtractor g, int mx, int my) {
        ServerSelectionList list = ((JoinMultiplayerAccessor) js).noway$list();
        if (list == null) return;
        List<ServerSelectionList.Entry> kids = list.children();
        // Only the first `servers` rows are treated as saved servers; rows past that index are
        // never grabbed or swapped.
        int servers = js.getServers().size();

        boolean down = mc.mouseHandler.isLeftPressed();
        // When set, fake replaces both the polled button state and the cursor position from the
        // render event.
        if (fake != null) {
            down = fake[0] > 0;
            mx = (int) fake[1];
            my = (int) fake[2];
        }
        // Only an up-to-down transition starts a grab, so a button held across frames does not
        // grab again.
        if (down && !wasDown) { // pressed: grab a server entry right of its icon
            entry = null;
            dragging = false;
            for (int i = 0; i < Math.min(servers, kids.size()); i++) {
                ServerSelectionList.Entry e = kids.get(i);
                if (e instanceof ServerSelectionList.OnlineServerEntry && e.isMouseOver(mx, my)
                        && mx > e.getX() + 36) {
                    entry = e;
                    startY = my;
                    break;
                }
            }
        }
        // Releasing ends the drag; any swaps already made stay in place.
        if (!down) {
            entry = null;
            dragging = false;
        }
        wasDown = down;
        if (entry == null) return;
        if (!dragging && Math.abs(my - startY) > 4) dragging = true;
        if (!dragging) return;

        // The row is found by identity each frame because swaps move it, and the drag is cancelled
        // if it is no longer within the server range.
        int idx = kids.indexOf(entry);
        if (idx < 0 || idx >= servers) {
            entry = null;
            dragging = false;
            return;
        }
        while (idx > 0 && my < center(kids.get(idx - 1))) swap(js, list, idx, --idx);
        while (idx < servers - 1 && my > center(kids.get(idx + 1))) swap(js, list, idx, ++idx);
        ServerSelectionList.Entry e = kids.get(idx);
        // A 1 px outline drawn 2 px outside the held row, using four thin fills.
        int x = e.getX() - 2, y = e.getY() - 2, w = e.getWidth() + 4, h = e.getHeight() + 4, c = 0xC0E6E9EE;
        g.fill(x, y, x + w, y + 1, c);
        g.fill(x, y + h - 1, x + w, y + h, c);
        g.fill(x, y, x + 1, y + h, c);
        g.fill(x + w - 1, y, x + w, y + h, c);
    }

    private static double center(ServerSelectionList.Entry e) {
        return e.getY() + e.getHeight() / 2.0;
    }

    private static void swap(JoinMultiplayerScreen js, ServerSelectionList list, int a, int b) {
        js.getServers().swap(a, b);
        ((SelectionListInvoker) list).noway$swap(a, b);
    }
}
