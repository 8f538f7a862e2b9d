package com.fenrelix.client;

import com.fenrelix.client.mixin.ChatScreenAccessor;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

/**
 * The chat's message menu - press the small "..." handle that appears when you hover a message, or right-click it, to
 * get a popup to act on: copy the message, copy the sender's name, open a private message to them, ignore them, or
 * copy the time.
 */
public final class MessageMenu {

    private MessageMenu() {}

    /**
     * Formats in the machine's time zone. The same formatter builds the entry's label and the
     * copied text, so both show the same time.
     */
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
    /** the private-message commands the "message" entry can fill the chat box with, in the module's dropdown order. */
    private static final String[] CMDS = {"/msg", "/tell", "/w", "/r"};

    /**
     * Height of one popup row in pixels. click and render both use it to map a y position to an
     * entry index.
     */
    private static final int ROW = 14;
    /**
     * Inset above the first row and below the last. A click inside this strip counts as outside
     * the popup.
     */
    private static final int PAD = 3;
    /**
     * Widest a sender name may render, in pixels, before shortName cuts it.
     */
    private static final int NAME_MAX = 90;

    /**
     * All popup state is static, so at most one popup exists at a time. close() resets every
     * field.
     */
    private static boolean open;
    /** the message the open popup acts on. */
    private static ChatWindows.Msg target;

    private record Entry(String label, String id) {}

    private static final List<Entry> ENTRIES = new ArrayList<>();
    /**
     * Popup rectangle, set by layout and read by click and render.
     */
    private static int x, y, w, h;
    /**
     * Set by the first click on "ignore"; only the second click then ignores.
     */
    private static boolean confirmIgnore;
    private static Modules.Module mod;

    /**
     * Looks the module up on first use and keeps it.
     */
    static Modules.Module module() {
        if (mod == null) {
            mod = Modules.byId("msgmenu");
        }
        return mod;
    }

    static boolean usable() {
        return module().active();
    }

    public static boolean open() {
        return open;
    }

    public static void close() {
        open = false;
        target = null;
        confirmIgnore = false;
        ENTRIES.clear();
    }

    /** the "..." handle rect at the right of a hit's line, or null when there is none. */
    private static int[] dots(Minecraft mc, ChatHit.Hit hit) {
        if (hit == null || !module().flag("dots")) {
            return null;
        }
        // The handle is 11px wide, starts 12px in from the hit's right edge, and is at least 9px
        // tall.
        int dx = hit.x() + hit.w() - 12;
        return new int[] {dx, hit.firstY(), 11, Math.max(9, hit.lineH())};
    }

    /**
     * Half-open test. A null rect never matches, so callers can pass dots() straight in.
     */
    private static boolean in(int[] r, double mx, double my) {
        return r != null && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    /** the hoverable message under the mouse, with every other owner's single-key shortcut stepped aside - or null. */
    private static ChatHit.Hit hover(Minecraft mc, double mx, double my) {
        // ChatCopy: a held copy key owns the click outright (right-click too).
        if (!usable() || ChatSearch.active() || ChatCopy.held(mc) || TextSelect.busy()) {
            return null;
        }
        ChatHit.Hit hit = ChatHit.at(mc, mx, my);
        // Blank messages get neither the handle nor a popup.
        return hit == null || hit.msg().plain().isBlank() ? null : hit;
    }

    private static String shortName(Font f, String n) {
        if (f.width(n) <= NAME_MAX) {
            return n;
        }
        // Cuts the name so that the cut plus "..." still fits within NAME_MAX.
        return f.plainSubstrByWidth(n, NAME_MAX - f.width("...")) + "...";
    }

    private static boolean own(Minecraft mc, ChatWindows.Msg m) {
        if (mc.player == null) {
            return false;
        }
        // A sender UUID decides when one is present. Only without it does the case-insensitive
        // name comparison apply. With no player, every message counts as someone else's.
        if (m.sender() != null) {
            return m.sender().equals(mc.player.getUUID());
        }
        return m.senderName() != null && m.senderName().equalsIgnoreCase(mc.player.getName().getString());
    }

    /** rebuild the popup's entries for `target` - full names, no abbreviations. */
    private static void build(Minecraft mc) {
        // Entry order is the row order that click maps indices onto. copy is always present, name
        // only with a sender name, message and ignore only for others, and time only with a
        // positive timestamp.
        ENTRIES.clear();
        Font f = PlainFont.get();
        ChatWindows.Msg m = target;
        String name = m.senderName();
        ENTRIES.add(new Entry("Copy message", "copy"));
        if (name != null) {
            ENTRIES.add(new Entry("Copy name", "name"));
        }
        if (name != null && !own(mc, m)) {
            // The stored choice is clamped into CMDS, so an out-of-range index picks the first or
            // last command instead of throwing.
            String cmd = CMDS[Math.max(0, Math.min(CMDS.length - 1, module().choice("Msg command")))];
            // "/r" takes no name, so its label leaves the name out.
            ENTRIES.add(new Entry(cmd.equals("/r") ? "Reply (/r)" : "Message " + shortName(f, name), "msg"));
            ENTRIES.add(new Entry(confirmIgnore
                    ? "Click again: ignore " + shortName(f, name)
                    : "Ignore " + shortName(f, name), "ignore"));
        }
        if (m.t() > 0) {
            ENTRIES.add(new Entry("Copy time  " + HMS.format(Instant.ofEpochMilli(m.t())), "time"));
        }
    }

    private static void layout(Minecraft mc, ChatScreen cs, double ax, double ay) {
        Font f = PlainFont.get();
        int tw = 0;
        for (Entry e : ENTRIES) {
            tw = Math.max(tw, f.width(e.label()));
        }
        // Width is the widest label plus padding. Height is ROW per entry plus 3px above and
        // below; 5 entries give 5 * 14 + 6 = 76.
        w = tw + 2 * PAD + 10;
        h = ENTRIES.size() * ROW + 2 * PAD;
        // Keeps the popup 2px inside the left and right screen edges. On a screen narrower than w
        // + 4, the left clamp wins.
        x = (int) Math.max(2, Math.min(ax, cs.width - w - 2));
        y = (int) ay + 2;
        if (y + h > cs.height - 16) {    // prefer below the click
            y = (int) ay - h - 2;    // flip above
        }
        // Flipping above can go past the top, so y is clamped to 2 last. A popup taller than the
        // screen then still runs past the bottom.
        y = Math.max(2, y);
    }

    /** open the action popup at (ax, ay) for message `m` - used by the "..." handle and the right-click. */
    static void openFor(Minecraft mc, ChatScreen cs, ChatWindows.Msg m, double ax, double ay) {
        // Every fresh open resets the ignore confirmation. build must run before layout, because
        // layout sizes the popup from ENTRIES.
        open = true;
        target = m;
        confirmIgnore = false;
        build(mc);
        layout(mc, cs, ax, ay);
    }

    public static boolean click(Minecraft mc, ChatScreen cs, double mx, double my, int button) {
        // While the popup is open, every click is consumed, so nothing under it reacts.
        if (open) {
            if (mx < x || mx >= x + w || my < y + PAD || my >= y + h - PAD) {
                close();    // outside closes without passing through
                return true;
            }
            // Row index counted from the top of the first row. The range check below rejects
            // anything past the last entry.
            int i = (int) ((my - y - PAD) / ROW);
            if (i < 0 || i >= ENTRIES.size()) {
                return true;
            }
            // Only a left click runs an entry; other buttons on a row do nothing.
            if (button == 0) {
                run(mc, cs, ENTRIES.get(i).id());
            }
            return true;    // a right-click on the popup keeps it open
        }
        ChatHit.Hit hit = hover(mc, mx, my);
        if (hit == null) {
            return false;
        }
        int[] d = dots(mc, hit);
        if (button == 0 && in(d, mx, my)) {
            // Opens just below the handle, with its left edge at the handle's left edge.
            openFor(mc, cs, hit.msg(), d[0], d[1] + d[3]);
            return true;
        }
        // With the "rightclick" flag set, a right click anywhere on the message opens the popup at
        // the mouse, not only on the handle.
        if (button == 1 && module().flag("rightclick")) {
            openFor(mc, cs, hit.msg(), mx, my);
            return true;
        }
        // Unhandled clicks fall through to the chat screen.
        return false;
    }

    public static boolean key(KeyEvent e) {
        if (open && e.isEscape()) {
            close();
            return true;
        }
        return false;
    }

    /**
     * Any wheel movement while the popup is open closes it.
     */
    public static void wheel() {
        if (open) {
            close();
        }
    }

    private static void run(Minecraft mc, ChatScreen cs, String id) {
        ChatWindows.Msg m = target;
        if (m == null) {
            close();
            return;
        }
        String name = m.senderName();
        switch (id) {
            case "copy" -> copy(mc, ChatCopy.textOf(m));
            case "name" -> copy(mc, name);
            case "time" -> copy(mc, HMS.format(Instant.ofEpochMilli(m.t())));
            case "msg" -> {
                // Uses the same clamp as build, so the typed command matches the entry's label.
                String cmd = CMDS[Math.max(0, Math.min(CMDS.length - 1, module().choice("Msg command")))];
                EditBox in = ((ChatScreenAccessor) cs).noway$input();
                // Replaces whatever was typed. The trailing space leaves the cursor ready for the
                // message text.
                in.setValue(cmd.equals("/r") ? "/r " : cmd + " " + name + " ");
                in.moveCursorToEnd(false);
            }
            case "ignore" -> {
                if (!confirmIgnore) {    // ignoring takes two clicks
                    confirmIgnore = true;
                    build(mc);
                    int ox = x;
                    int oy = y;
                    // Relayout only to resize w and h for the longer confirm label; the saved
                    // position is restored right after.
                    layout(mc, cs, x, y - 2);
                    x = ox;
                    y = oy;    // rebuild does not move the popup
                    return;
                }
                // Second click: the name is ignored and a notice says where to undo it.
                ChatExtras.addIgnore(name);
                if (mc.gui != null) {
                    mc.gui.setOverlayMessage(net.minecraft.network.chat.Component.literal(
                            "Ignored " + name + "  (undo: Chat > Ignore List)"), false);
                }
            }
        }
        // Every finished action closes the popup; only the first ignore click returns early above.
        close();
    }

    private static void copy(Minecraft mc, String text) {
        // A null text copies nothing and skips the copied notice.
        if (text == null) {
            return;
        }
        mc.keyboardHandler.setClipboard(text);
        ChatCopy.copied(text);
    }

    /** draws the open popup, or else the "..." handle on the hovered line. */
    public static void render(GuiGraphicsExtractor g, Minecraft mc, ChatScreen cs, int mx, int my) {
        Font f = PlainFont.get();
        if (open) {
            if (target == null) {
                close();    // nothing to act on - an empty panel is never shown
                return;
            }
            GlassKit.panel(g, x, y, w, h);
            for (int i = 0; i < ENTRIES.size(); i++) {
                Entry e = ENTRIES.get(i);
                int ry = y + PAD + i * ROW;
                boolean hv = mx >= x && mx < x + w && my >= ry && my < ry + ROW;
                if (hv) {
                    GlassKit.row(g, x + 2, ry, w - 4, ROW, false, true);
                }
                // While confirming, the ignore row stays bright whether hovered or not.
                int c = e.id().equals("ignore") && confirmIgnore ? 0xFFFFFFFF : hv ? 0xFFFFFFFF : 0xFFD8DAE0;
                // Vertically centres the label: (14 - 8) / 2 = 3px down.
                g.text(f, e.label(), x + PAD + 5, ry + (ROW - 8) / 2, c, false);
            }
            return;
        }
        ChatHit.Hit hit = hover(mc, mx, my);
        int[] d = dots(mc, hit);
        if (d == null) {
            return;
        }
        boolean hv = in(d, mx, my);
        if (hv) {
            GlassKit.button(g, d[0], d[1], d[2], d[3], true);
        }
        // Unhovered dots are drawn at partial alpha.
        int c = hv ? 0xFFFFFFFF : 0xB0C8CBD2;
        int cy = d[1] + d[3] / 2;
        // Three 1x1 dots at offsets 2, 5 and 8 on the handle's middle line.
        for (int i = 0; i < 3; i++) {
            g.fill(d[0] + 2 + i * 3, cy, d[0] + 3 + i * 3, cy + 1, c);
        }
        if (hv) {
            String tip = "Message actions";
            int tw = f.width(tip) + 2 * 5;
            // The tooltip sits 10px right of the mouse, is pulled back to stay 2px inside the
            // right edge, and stays at least 2px below the top.
            int tx = Math.min(mx + 10, cs.width - tw - 2);
            int ty = Math.max(2, my - 20);
            GlassKit.tip(g, tx, ty, tw, 14);
            g.text(f, tip, tx + 5, ty + 3, 0xFFE8E8EC, false);
        }
    }

    /** dev hook: open the popup on the newest chat message and log its entries. */
    static void dev(Minecraft mc) {
        // Needs an open chat screen with at least one message; otherwise it only logs.
        if (!(mc.screen instanceof ChatScreen cs) || ChatWindows.MSGS.isEmpty()) {
            LoggerFactory.getLogger("Noway").info("[Noway] dmenu: open the chat with messages first");
            return;
        }
        ChatWindows.Msg m = ChatWindows.MSGS.get(ChatWindows.MSGS.size() - 1);
        // Anchors the popup at the screen centre.
        openFor(mc, cs, m, cs.width / 2.0, cs.height / 2.0);
        LoggerFactory.getLogger("Noway").info("[Noway] dmenu '{}' sender={}: {}", m.plain(), m.senderName(),
                ENTRIES.stream().map(Entry::label).toList());
    }
}
