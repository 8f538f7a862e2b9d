package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The bell of the title screen: what the mod has to tell you, from what it already keeps. The last
 * friends notice, incoming friend requests, party invites and unread chats, each a row that opens
 * the screen acting on it (Friends, for all of these). The list is read fresh every frame. Esc goes
 * back to the screen that opened it.
 */
public class BellScreen extends Screen {
    private static final int PW = 280, ROW = 24, HEAD = 30;
    private static final int TEXT = 0xFFF5F5F7, DIM = 0x88F5F5F7;

    /** One row: a menu icon, the line itself, a dim line under it, and what a click opens. */
    private record Item(String icon, String title, String sub, Runnable open) {}

    private final Screen parent;
    /** Pixels the list is scrolled down. */
    private int scroll;

    public BellScreen(Screen parent) {
        super(Component.literal("Notifications"));
        this.parent = parent;
    }

    /** Newest kind first: the notice, then requests and invites that wait for an answer, then chats. */
    private List<Item> items() {
        List<Item> out = new ArrayList<>();
        Runnable friends = () -> minecraft.setScreen(new FriendsScreen(this));
        if (!FriendsApi.notice.isEmpty())
            out.add(new Item("bell", FriendsApi.notice,
                    FriendsApi.ago(System.currentTimeMillis() - FriendsApi.noticeAt), friends));
        for (FriendsApi.Req q : FriendsApi.IN)
            out.add(new Item("friends", q.name(), "wants to be friends", friends));
        for (PartyApi.Invite i : PartyApi.INVITES)
            out.add(new Item("multiplayer", i.fromName(), "invites you to their party (" + i.size() + "/"
                    + PartyApi.MAX + ")", friends));
        // No Way friends and friends on this server both keep chats.
        for (List<FriendsApi.Friend> l : List.of(FriendsApi.FRIENDS, FriendsApi.LOCAL))
            for (FriendsApi.Friend f : l)
                if (f.unread > 0)
                    out.add(new Item("chat", f.name, f.unread + (f.unread == 1 ? " new message" : " new messages"),
                            friends));
        return out;
    }

    private int px() { return (width - PW) / 2; }
    /** The panel fits its rows (at least the one "nothing new" line) and stays 8 px off the edges. */
    private int ph(int rows) { return Math.min(height - 16, HEAD + Math.max(1, rows) * ROW + 8); }
    private int py(int rows) { return Math.max(8, (height - ph(rows)) / 2); }
    private int top(int rows) { return py(rows) + HEAD; }
    private int viewH(int rows) { return ph(rows) - HEAD - 8; }
    private int maxScroll(int rows) { return Math.max(0, rows * ROW - viewH(rows)); }

    /** The row under the mouse, or -1. */
    private int rowAt(int rows, double mx, double my) {
        int x = px() + 8, top = top(rows);
        if (mx < x || mx >= x + PW - 16 || my < top || my >= top + viewH(rows)) return -1;
        int i = (int) ((my - top + scroll) / ROW);
        return i < rows ? i : -1;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Out of a world the space backdrop; in a world the usual background.
        if (minecraft.level == null) SpaceBackground.draw(g, width, height, mx, my);
        else super.extractBackground(g, mx, my, dt);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        List<Item> items = items();
        int n = items.size(), x = px(), y = py(n), top = top(n);
        // The list may have shrunk since the last frame.
        scroll = Math.min(scroll, maxScroll(n));
        GlassKit.panel(g, x, y, PW, ph(n));
        Modules.smallCaps(g, font, "Notifications", x + 12, y + 11, TEXT, false);
        if (n == 0) {
            Modules.smallCaps(g, font, "nothing new", x + 12, top + 6, DIM, false);
        } else {
            int hov = rowAt(n, mx, my);
            g.enableScissor(x + 1, top, x + PW - 1, top + viewH(n));
            for (int i = 0; i < n; i++) {
                int ry = top + i * ROW - scroll;
                if (ry + ROW <= top || ry >= top + viewH(n)) continue;
                Item it = items.get(i);
                int rx = x + 8, rw = PW - 16;
                GlassKit.row(g, rx, ry, rw, ROW - 2, false, i == hov);
                MenuIcons.draw(g, it.icon(), rx + 6, ry + 5, i == hov ? TEXT : DIM);
                // Both lines leave room for the arrow on the right.
                g.text(font, font.plainSubstrByWidth(it.title(), rw - 44), rx + 24, ry + 3, TEXT, false);
                g.text(font, font.plainSubstrByWidth(it.sub(), rw - 44), rx + 24, ry + 12, DIM, false);
                g.text(font, "\u203a", rx + rw - 10, ry + 7, i == hov ? TEXT : DIM, false);
            }
            g.disableScissor();
            int max = maxScroll(n);
            if (max > 0) {
                int vh = viewH(n), bar = Math.max(12, vh * vh / (n * ROW));
                GlassKit.scrollbar(g, x + PW - 6, top, vh, (vh - bar) * scroll / max, bar);
            }
        }
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        if (e.button() == 0) {
            List<Item> items = items();
            int i = rowAt(items.size(), e.x(), e.y());
            if (i >= 0) { items.get(i).open().run(); return true; }
        }
        return super.mouseClicked(e, dbl);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // One notch moves one row; a positive sy scrolls towards the top.
        int n = items().size();
        scroll = Math.max(0, Math.min(maxScroll(n), scroll - (int) Math.signum(sy) * ROW));
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
