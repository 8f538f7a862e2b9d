package com.fenrelix.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.fenrelix.client.mixin.ChatComponentAccessor;
import com.fenrelix.client.mixin.ChatScreenAccessor;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.LoggerFactory;

/**
 * Live chat search (ctrl+F): filters the chat AS YOU TYPE and shows results
 * in a panel just above the chat box; arrows to navigate, enter or click to
 * JUMP to that message and flash it.
 *
 * Esc restores what you had typed in the chat box.
 */
public final class ChatSearch {

    private ChatSearch() {
    }

    private static final class Result {
        final ChatWindows.Msg msg;
        final int from, to; // match offsets for the highlight (-1 = none)

        Result(ChatWindows.Msg msg, int from, int to) {
            this.msg = msg;
            this.from = from;
            this.to = to;
        }
    }

    /** Results cap: the search stops after this many hits. */
    private static final int MAX = 500;
    /** Typing pause before a search starts. */
    private static final long DEBOUNCE = 120;
    /** How long the highlight flash lasts after a jump. */
    private static final long FLASH = 1500;

    private static boolean on;
    /** What was in the chat box before opening: restored on Esc. */
    private static String saved = "";

    private static String typed = "", computedFor = null, error = null;
    private static long typedAt;
    private static final List<Result> RESULTS = new ArrayList<>();
    /** Selected result index (into RESULTS); -1 = cleared / none yet. */
    private static int sel = -1;
    /** Panel scroll (in rows, clamped to the visible window). */
    private static int scroll;

    /** The flashed message and when the flash started. */
    private static ChatWindows.Msg flashMsg;
    private static long flashAt;
    private static String note;
    private static long noteAt;
    private static Modules.Module mod;
    /** Result row height in px. */
    private static final int ROW = 11;
    private static final DateTimeFormatter HM =
            DateTimeFormatter.ofPattern("").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter HMS =
            DateTimeFormatter.ofPattern("").withZone(ZoneId.systemDefault());

    static Modules.Module module() {
        if (mod == null) mod = Modules.byId("chatsearch");
        return mod;
    }

    static boolean usable() {
        return module().active();
    }

    /** True while the search is open. */
    public static boolean active() {
        return on;
    }

    /** True while this message is being flashed. */
    static boolean flashing(ChatWindows.Msg m) {
        return m != null && m == flashMsg && System.currentTimeMillis() - flashAt < FLASH;
    }

    /** Translucent tint over the flashed message, fading out. */
    static int flashColor() {
        float t = Math.min(1f, (System.currentTimeMillis() - flashAt) / (float) FLASH);
        int a = Math.round(90f * (1f - t * t)); // ~35% at the start, quick decay
        return (a << 24) | 0xF4F5F8;
    }

    /** Opens the search from the chat screen. */
    static void start(ChatScreen cs) {
        if (on || !usable()) return;
        EditBox in = ((ChatScreenAccessor) cs).noway$input();
        saved = in.getValue();
        on = true;
        in.setValue("");
        in.setHint(Component.literal("Search chat...").withStyle(Style.EMPTY.withColor(0x8B8D96)));
        typed = "";
        computedFor = null;
        error = null;
        RESULTS.clear();
        sel = -1;
        scroll = 0;
        MessageMenu.close();
    }

    /** Opens the search with {@code q} already typed in. */
    static void startWith(ChatScreen cs, String q) {
        start(cs);
        if (!on) return;
        EditBox in = ((ChatScreenAccessor) cs).noway$input();
        in.setValue(q.length() > 200 ? q.substring(0, 200) : q);
        in.moveCursorToEnd(false);
    }

    /** Closes the search. {@code restore} puts back what was in the box
     * before the search was opened. */
    public static void end(ChatScreen cs, boolean restore) {
        if (!on) return;
        on = false;
        RESULTS.clear();
        computedFor = null;
        // Without a screen there is no box to touch: only reset the state
        if (cs == null) return;
        EditBox in = ((ChatScreenAccessor) cs).noway$input();
        in.setHint(Component.empty());
        if (restore) {
            in.setValue(saved);
            in.moveCursorToEnd(false);
        }
    }

    static void tick(Minecraft mc) {
        // Screen closed by whatever other means: reset without touching a
        // box that won't be there
        if (on && !(mc.screen instanceof ChatScreen)) end(null, false);
    }

    /**
     * Re-filters the whole buffer for the typed term. RESULTS ends up
     * oldest-first, so the newest hit is the last entry and sits on the
     * bottom row, just above the box. Stops after {@link #MAX} hits,
     * counting from the newest message.
     */
    private static void compute(String q) {
        computedFor = q;
        error = null;
        RESULTS.clear();
        sel = -1;
        scroll = 0;
        String query = q.strip();
        if (query.isEmpty()) return;

        String from = null;
        if (query.regionMatches(true, 0, "from:", 0, 5)) {
            String rest = query.substring(5).strip();
            int sp = rest.indexOf(' ');
            from = (sp < 0 ? rest : rest.substring(0, sp)).toLowerCase(Locale.ROOT);
            query = sp < 0 ? "" : rest.substring(sp + 1).strip();
        }

        Pattern re = null;
        String needle = null; // already folded (ChatExtras.fold)
        if (query.regionMatches(true, 0, "", 0, 3)) {
            try {
                re = Pattern.compile(query.substring(3).strip(), Pattern.CASE_INSENSITIVE);
            } catch (Exception bad) {
                error = "Invalid pattern";
                return;
            }
        } else if (!query.isEmpty()) {
            needle = ChatExtras.fold(query);
        }

        // Walk the buffer backwards so the newest hits are found first
        List<ChatWindows.Msg> all = ChatWindows.MSGS;
        List<Result> found = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0 && found.size() < MAX; i--) {
            ChatWindows.Msg m = all.get(i);
            if (from != null && !(m.senderName() != null && m.senderName().toLowerCase(Locale.ROOT).startsWith(from)))
                continue;
            String text = m.base().getString();
            int ms = -1, me = -1;
            if (re != null) {
                Matcher mr = re.matcher(text);
                if (!mr.find()) continue;
                ms = mr.start();
                me = mr.end();
            } else if (needle != null) {
                ms = ChatExtras.fold(text).indexOf(needle);
                if (ms < 0) continue;
                me = ms + needle.length();
            }
            found.add(new Result(m, ms, me));
        }
        for (int i = found.size() - 1; i >= 0; i--) RESULTS.add(found.get(i));
        sel = RESULTS.size() - 1; // Enter jumps to the most recent match
    }

    /** Syncs the results with what was typed, after the typing pause. */
    private static void refresh(ChatScreen cs) {
        String v = ((ChatScreenAccessor) cs).noway$input().getValue();
        long now = System.currentTimeMillis();
        if (!v.equals(typed)) {
            typed = v;
            typedAt = now; // restart the debounce
        }
        if (!typed.equals(computedFor) && now - typedAt >= DEBOUNCE) compute(typed);
    }

    /**
     * Keyboard while on: arrows navigate, enter jumps to the selected
     * message, Esc CLOSES the search (restoring the chat box). Returns true
     * when it consumed the key so ctrl+F doesn't also reach the chat box.
     */
    public static boolean key(Minecraft mc, ChatScreen cs, KeyEvent e) {
        // With the module off, close any open search and let the key through
        if (!usable()) {
            if (on) end(cs, true);
            return false;
        }
        // ctrl+F opens/closes the search
        if (e.key() == InputConstants.KEY_F && e.hasControlDown() && !e.hasShiftDown() && !e.hasAltDown()) {
            if (on) end(cs, true); // ctrl+F again cancels, restoring
            else start(cs);
            return true;
        }
        if (!on) return false;

        if (e.isEscape()) { // Esc CLOSES search mode, not the chat
            end(cs, true);
            return true;
        }
        if (e.isConfirmation()) { // enter: jump to the selected message
            if (!typed.equals(computedFor)) compute(typed); // search now, don't wait
            if (sel >= 0 && sel < RESULTS.size()) jump(mc, cs, RESULTS.get(sel).msg);
            return true;
        }
        // Arrows navigate the list (mouse wheel scrolls it too); move the
        // selection and keep it in view. PgUp/PgDn are swallowed so they
        // don't also scroll the chat behind.
        if (e.isUp()) {
            if (!RESULTS.isEmpty()) sel = Math.max(0, sel - 1);
            keepVisible(mc);
            return true;
        }
        if (e.isDown()) {
            if (!RESULTS.isEmpty()) sel = Math.min(RESULTS.size() - 1, sel + 1);
            keepVisible(mc);
            return true;
        }
        if (e.key() == InputConstants.KEY_PAGEUP || e.key() == InputConstants.KEY_PAGEDOWN) return true;
        return e.key() == InputConstants.KEY_TAB; // don't autocomplete-cycle the box
    }

    /** Moves the panel scroll just enough that the selection stays visible.
     * Result ranks count from the bottom (rank 0 = newest = bottom row), so
     * the window is a bottom-anchored range [scroll, scroll+rows). */
    private static void keepVisible(Minecraft mc) {
        int rows = rows(mc);
        int fromBottom = RESULTS.size() - 1 - sel; // rank of the selection
        if (fromBottom < scroll) scroll = fromBottom;
        if (fromBottom >= scroll + rows) scroll = fromBottom - rows + 1;
    }

    /**
     * Clicks: the magnifier toggles the search on/off; while on, a click
     * jumps to the clicked message and clicks on the panel are consumed so
     * they don't interact with the chat behind.
     */
    public static boolean click(Minecraft mc, ChatScreen cs, double mx, double my, int button) {
        if (usable() && module().flag("icon") && overLens(cs, mx, my)) {
            if (on) end(cs, true);
            else start(cs);
            return true;
        }
        if (!on) return false;
        int i = rowAt(mc, mx, my);
        if (i == -2) return false; // outside the panel: let the click through to the chat
        if (i >= 0 && button == 0) jump(mc, cs, RESULTS.get(i).msg);
        return true;
    }

    /** Scrolls the results list with the mouse wheel, 3 rows per notch. */
    public static boolean wheel(Minecraft mc, double dy) {
        if (!on) return false;
        int rows = rows(mc);
        scroll = Math.max(0, Math.min(Math.max(0, RESULTS.size() - rows), scroll + (dy > 0 ? 3 : -3)));
        return true;
    }

    /** Closes the search (restoring) and jumps to the message: if it's
     * still in the vanilla buffer, scrolls the scrollback to it; also
     * scrolls the chat windows to it. If it's no longer in the vanilla
     * buffer, a short note says so. */
    static void jump(Minecraft mc, ChatScreen cs, ChatWindows.Msg m) {
        end(cs, true);
        flashMsg = m; // highlight even if we can't scroll to it
        flashAt = System.currentTimeMillis();
        boolean shown = false;
        // Scroll the NORMAL chat to where the message is, mid-screen,
        // counted in display lines. Only works while the message is still
        // in the vanilla buffer.
        GuiMessage guiMsg = ChatHit.guiOf(mc, m);
        if (guiMsg != null) {
            ChatComponent chat = mc.gui.getChat();
            ChatComponentAccessor acc = (ChatComponentAccessor) chat;
            List<GuiMessage.Line> trimmed = acc.noway$trimmed();
            int lo = -1, hi = -1;
            for (int i = 0; i < trimmed.size(); i++) {
                if (McCompat.parent(trimmed.get(i)) == guiMsg) {
                    if (lo < 0) lo = i;
                    hi = i;
                }
            }
            if (lo >= 0) {
                int per = chat.getLinesPerPage();
                int target = lo - Math.max(0, (per - (hi - lo + 1)) / 2);
                acc.noway$setScroll(Math.max(0, Math.min(Math.max(0, trimmed.size() - per), target)));
                shown = true;
            }
        }
        // Also bring it up in the open chat windows, at the same kind of spot
        if (Modules.byId("chatwin").active()) {
            Font font = mc.font;
            int idx = ChatWindows.MSGS.indexOf(m);
            for (ChatWindows.Win w : ChatWindows.WINS) {
                if (!w.show || idx < 0 || w.tabList.isEmpty()) continue;
                int tab = ChatWindows.matches(ChatWindows.tab(w), m.plain()) ? Math.max(0,
                        Math.min(w.active, w.tabList.size() - 1)) : -1;
                for (int t = 0; tab < 0 && t < w.tabList.size(); t++)
                    if (ChatWindows.matches(w.tabList.get(t), m.plain())) tab = t;
                if (tab < 0) continue;
                w.active = tab;
                ChatWindows.Tab tb = w.tabList.get(tab);
                tb.unread = 0;
                int innerW = Math.max(20, w.w - 10);
                int top = w.tabs ? ChatWindows.HEAD : 0;
                int linesMax = Math.max(1, (w.h - top - 4) / 10);
                // Distance from the bottom to this message, in display lines
                int newer = 0;
                for (int i = ChatWindows.MSGS.size() - 1; i > idx; i--) {
                    ChatWindows.Msg o = ChatWindows.MSGS.get(i);
                    if (ChatWindows.matches(tb, o.plain())) newer += font.split(o.c(), innerW).size();
                }
                int own = font.split(m.c(), innerW).size();
                w.scroll = Math.max(0, newer - Math.max(0, (linesMax - own) / 2));
                shown = true;
            }
        }
        if (guiMsg == null) {
            note = shown
                    ? "Older than the normal chat: shown in your chat window"
                    : "Older than the normal chat history";
            noteAt = System.currentTimeMillis();
        }
    }

    /** How many result rows fit in the panel. */
    private static int rows(Minecraft mc) {
        double[] b = ChatHit.vanillaBox(mc);
        return Math.max(3, (int) (mc.gui.getChat().getLinesPerPage() * b[3] / ROW));
    }

    /** Panel left, bottom and width: the chat's own box. */
    private static int[] area(Minecraft mc) {
        double[] b = ChatHit.vanillaBox(mc);
        return new int[]{(int) b[0], (int) b[1], Math.max(220, (int) Math.ceil(b[2]))};
    }

    /** Which result is under the mouse: its index, -1 if over the panel but
     * not on a result, -2 if outside it (the caller lets the click through
     * to the chat). */
    private static int rowAt(Minecraft mc, double mx, double my) {
        int[] a = area(mc);
        int rows = rows(mc);
        int top = a[1] - rows * ROW - 11; // + the header strip
        if (mx < a[0] || mx >= a[0] + a[2] || my < top || my >= a[1]) return -2;
        int k = (int) Math.floor((a[1] - my) / ROW); // rank from the bottom
        int i = RESULTS.size() - 1 - (k + scroll); // newest-first: bottom row = newest
        return k < rows && i >= 0 ? i : -1;
    }

    /** Magnifier hitbox: x, y, width, height. */
    private static int[] lens(ChatScreen cs) {
        return new int[]{};
    }

    private static boolean overLens(ChatScreen cs, double mx, double my) {
        int[] l = lens(cs);
        return mx >= l[0] && mx < l[0] + l[2] && my >= l[1] && my < l[1] + l[3];
    }

    /** Draws everything: the jump flash, the note, the magnifier and the
     * panel with its results. */
    public static void render(GuiGraphicsExtractor g, Minecraft mc, ChatScreen cs, int mx, int my) {
        long now = System.currentTimeMillis();
        Font font = PlainFont.get();
        // Jump flash: placed at the message's current position in the chat,
        // as a light translucent tint over just that message.
        if (!on && flashMsg != null && now - flashAt < FLASH) {
            int[] rect = ChatHit.rectOf(mc, ChatHit.guiOf(mc, flashMsg));
            if (rect != null)
                g.fill(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3],
                        flashColor());
        }
        if (note != null && now - noteAt < 3500) {
            int tw = font.width(note) + 10;
            GlassKit.tip(g, 2, cs.height - 32, tw, 14);
            g.text(font, note, 7, cs.height - 29, 0xFFE8E8EC, false);
        }
        if (!usable()) return;
        boolean icon = module().flag("icon");
        if (icon) {
            // Magnifier: the square button is only drawn on hover or while
            // the search is open.
            int[] l = lens(cs);
            boolean hovered = overLens(cs, mx, my);
            if (hovered || on) GlassKit.button(g, l[0] - 1, l[1] - 1, l[2] + 2, l[3] + 2, hovered, on);
            lensIcon(g, l[0] + 2, l[1] + 2, hovered || on ? 0xFFFFFFFF : 0xFFB8BBC4);
            if (hovered) {
                String t = on ? "Close the search (Esc)" : "Search chat (Ctrl+F)";
                int tw = font.width(t) + 10;
                GlassKit.tip(g, cs.width - tw - 2, l[1] - 18, tw, 14);
                g.text(font, t, cs.width - tw + 3, l[1] - 15, 0xFFE8E8EC, false);
            }
        }
        if (!on) return;

        // The panel: sync with what was typed first.
        refresh(cs);
        int[] a = area(mc);
        int rows = rows(mc);
        String count = error != null ? error
                : typed.isBlank() ? ChatWindows.MSGS.size() + " messages"
                : !typed.equals(computedFor) ? "..."
                : RESULTS.size() + (RESULTS.size() == 1 ? " result" : " results");
        count = Modules.toSmallCaps(count);
        g.text(font, count, cs.width - (icon ? 20 : 6) - font.width(count), cs.height - 12, 0xFFA8ABB4, false);
        int top = a[1] - rows * ROW;
        g.fill(a[0], top - 11, a[0] + a[2], a[1], 0x90000000);
        g.text(font, Modules.toSmallCaps("search   from:name   re:pattern"), a[0] + 4, top - 11 + 2, 0xFF8B8D96, false);
        GlassKit.line(g, a[0] + 2, top - 1, a[2] - 4);
        String empty = ChatWindows.MSGS.isEmpty() ? "No messages yet"
                : typed.isBlank() ? "Type to search " + ChatWindows.MSGS.size() + " messages"
                : RESULTS.isEmpty() && typed.equals(computedFor) ? (error != null ? error : "No results") : null;
        if (empty != null) {
            g.text(font, empty, a[0] + 4, a[1] - ROW + 2, 0xFFB8BBC4, false);
            return;
        }
        // Rows, newest at the BOTTOM: rank 0 (newest) is the bottom row,
        // scrolling moves toward older. The match is highlighted behind the
        // message text.
        int hover = rowAt(mc, mx, my);
        for (int k = 0; k < rows; k++) {
            int i = RESULTS.size() - 1 - (k + scroll);
            if (i < 0) break;
            Result r = RESULTS.get(i);
            int y = a[1] - (k + 1) * ROW;
            boolean s = i == sel;
            boolean h = i == hover;
            if (s || h) GlassKit.row(g, a[0] + 1, y, a[2] - 2, ROW, s, h);
            // Time
            String time = r.msg.t() > 0 ? HM.format(Instant.ofEpochMilli(r.msg.t())) : "--:--";
            g.text(font, time, a[0] + 4, y + 2, 0xFF8B8D96, false);
            // Message
            int tx = a[0] + 8 + font.width("00:00");
            // Tab the message lives in, at the right edge of the row.
            String tab = tabName(r.msg);
            int tabW = tab == null ? 0 : font.width(tab) + 8;
            int maxW = a[2] - (tx - a[0]) - 6 - tabW;
            Component text = r.msg.base();
            if (r.from >= 0 && r.to > r.from) {
                int x0 = tx + prefixWidth(font, text, r.from);
                int x1 = tx + prefixWidth(font, text, r.to);
                if (x0 < tx + maxW) // highlight, clipped to the text area
                    g.fill(x0 - 1, y, Math.min(x1 + 1, tx + maxW), y + ROW - 1, 0x55F4F5F8);
            }
            g.text(font, clip(font, text, maxW), tx, y + 2, 0xFFFFFFFF, false);
            if (tab != null) g.text(font, tab, a[0] + a[2] - tabW + 2, y + 2, 0xFF8B8D96, false);
        }
        // Scrollbar (rows, bottom-anchored): the thumb slides down toward
        // the newest when you scroll back toward the bottom.
        if (RESULTS.size() > rows) {
            int track = rows * ROW;
            int bar = Math.max(8, track * rows / RESULTS.size());
            int pos = (int) ((track - bar) * (1.0 - scroll / (double) Math.max(1, RESULTS.size() - rows)));
            GlassKit.scrollbar(g, a[0] + a[2] - 4, top, track, pos, bar);
        }
        // Hover tooltip: click hint + the message's full timestamp.
        if (hover >= 0) {
            ChatWindows.Msg m = RESULTS.get(hover).msg;
            String tip = "Click: show in chat"
                    + (m.t() > 0 ? "  -  " + HMS.format(Instant.ofEpochMilli(m.t())) : "");
            int tw = font.width(tip) + 10;
            int tx = Math.min(mx + 10, cs.width - tw - 2);
            int ty = Math.max(2, my - 20);
            GlassKit.tip(g, tx, ty, tw, 14);
            g.text(font, tip, tx + 5, ty + 3, 0xFFE8E8EC, false);
        }
    }

    /** Name of the chat window tab the message matches (only for windows
     * with two or more tabs), or null. */
    private static String tabName(ChatWindows.Msg m) {
        if (!Modules.byId("chatwin").active()) return null;
        for (ChatWindows.Win w : ChatWindows.WINS)
            if (w.show && w.tabList.size() >= 2)
                for (ChatWindows.Tab t : w.tabList)
                    if (!t.include.isBlank() && ChatWindows.matches(t, m.plain())) return t.name;
        return null;
    }

    /** A small 8x8 lens (ring + short handle). */
    private static void lensIcon(GuiGraphicsExtractor g, int x, int y, int c) {
        g.fill(x + 1, y, x + 5, y + 1, c);         // top
        g.fill(x + 1, y + 5, x + 5, y + 6, c);     // bottom
        g.fill(x, y + 1, x + 1, y + 5, c);     // left
        g.fill(x + 5, y + 1, x + 6, y + 5, c); // right
        g.fill(x + 5, y + 5, x + 6, y + 6, c); // handle corner
        g.fill(x + 6, y + 6, x + 7, y + 7, c);
        g.fill(x + 7, y + 7, x + 8, y + 8, c);
    }

    /** Pixel width of the first n CHARS of the message (walking component +
     * children), to place the match highlight. */
    private static int prefixWidth(Font font, Component c, int n) {
        int[] left = {n};
        int[] w = {0};
        c.visit((style, text) -> {
            if (left[0] <= 0) return Optional.of(Boolean.TRUE);
            String part = text.length() > left[0] ? text.substring(0, left[0]) : text;
            w[0] += font.width(Component.literal(part).withStyle(style));
            left[0] -= part.length();
            return Optional.empty();
        }, Style.EMPTY);
        return w[0];
    }

    /** Component truncated to maxW px (keeps its colour), "..." if cut. */
    private static FormattedCharSequence clip(Font font, Component c, int maxW) {
        if (font.width(c) <= maxW) return c.getVisualOrderText();
        FormattedText cut = font.substrByWidth(c, Math.max(0, maxW - font.width("...")));
        return FormattedCharSequence.composite(Language.getInstance().getVisualOrder(cut),
                FormattedCharSequence.forward("...", Style.EMPTY.withColor(0x8B8D96)));
    }

    /** dsearch: opens the search with a filter / jumps / closes (dev). */
    static void dev(Minecraft mc, String q) {
        if (!(mc.screen instanceof ChatScreen cs)) {
            LoggerFactory.getLogger("Noway").info("[Noway] dsearch: open the chat first (chat)");
            return;
        }
        if (q.equals("off")) {
            end(cs, true);
            return;
        }
        if (q.equals("jump")) {
            if (!RESULTS.isEmpty()) jump(mc, cs, RESULTS.get(Math.max(0, sel)).msg);
            return;
        }
        start(cs);
        ((ChatScreenAccessor) cs).noway$input().setValue(q);
        typed = q;
        compute(q); // search now, without the typing pause
        LoggerFactory.getLogger("Noway").info("[Noway] dsearch '{}': {} results of {} messages",
                q, RESULTS.size(), ChatWindows.MSGS.size());
    }
}
