/*
 * Implements mouse text selection over chat lines on the chat screen. The press, drag and release
 * handlers keep an anchor and a head, each a message component plus a char index into that
 * message's full string. lines() builds a caret map for every visible line from cached geometry,
 * which measure() derives by matching each wrapped part's code points back to the message string.
 * range() orders the two ends by message ordinal, text() slices out the selected characters, and
 * render() highlights them, auto-scrolls during drags and draws the Copy/Search popup. All state
 * is static, so one selection exists at a time, bound to one surface: the vanilla chat or a single
 * chat window.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.platform.Window;
import com.fenrelix.client.mixin.ChatComponentAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.LoggerFactory;

/**
 * textselect: drag-select chat text across wrapped lines, in both the
 * vanilla chat and chat windows, and copy the exact characters.
 *
 * Selection positions index into each message's full string, so copied
 * text never gains wrap newlines - wrapped links and paths paste back intact.
 */
public final class TextSelect {
    private TextSelect() {
    }

    /**
     * Compared in drag() against the straight-line distance from the press point; moving 2px right
     * and 2px down is about 2.83px, so it still counts as a click.
     */
    private static final double DRAG = 3.0; // px before a press becomes a drag
    /**
     * Milliseconds allowed between presses that count as one double or triple click in press(),
     * together with a 4px closeness test.
     */
    private static final long MULTI = 320L; // double/triple click window
    /**
     * Minimum milliseconds between edge auto-scroll steps in render(), which caps scrolling at
     * about 14 steps per second.
     */
    private static final long SCROLL_EVERY = 70L;

    /**
     * A caret: the message component (compared by reference, not equals) and a char index into its
     * getString().
     */
    private record Pos(Component c, int i) {
    }

    /** One visual line on screen: per-char caret edges in string coords. */
    private record VLine(ChatWindows.Win win, Component c, int[] start, int[] end, float[] xs, int from, int y, int h) {
    }

    /** Geometry of one wrapped part in unscaled font units. */
    private record Geo(String plain, int[] start, int[] end, float[] x, int from) {
    }

    /**
     * Resolved on the first module() call and reused afterwards.
     */
    private static Modules.Module mod;

    static Modules.Module module() {
        return mod != null ? mod : (mod = Modules.byId("textselect"));
    }

    static boolean usable() {
        return module().active();
    }

    /**
     * Needed because a null surface alone cannot tell "selecting in vanilla chat" apart from "no
     * selection".
     */
    private static boolean surfaceSet; // true once a selection surface is chosen
    private static ChatWindows.Win surface; // null means the vanilla chat
    private static Pos anchor;
    private static Pos head;
    private static boolean dragging;
    /**
     * Set by a single press on a line; it becomes a drag only once the pointer moves DRAG pixels.
     */
    private static boolean pressed;
    private static boolean popup;
    private static double pressX, pressY;
    /**
     * lastClick, lastX and lastY feed multi-click detection in press(); lastScroll throttles
     * auto-scroll.
     */
    private static long lastClick, lastScroll;
    private static double lastX, lastY;
    private static int clicks;
    private static int popX, popY;

    private static final String[] ACTIONS = {"Copy", "Search"};
    /**
     * Keyed by GuiMessage identity, so two equal messages get separate entries; lines() empties it
     * past 600 entries.
     */
    private static final Map<Object, List<Geo>> GEO = new IdentityHashMap<>();

    public static boolean hasSelection() {
        // An anchor equal to the head is only a caret, so nothing is selected.
        return surfaceSet && anchor != null && head != null
                && (anchor.c() != head.c() || anchor.i() != head.i());
    }

    public static void clear() {
        // The click counter is left alone, so a press-release-press still reaches the double-click
        // branch.
        pressed = dragging = popup = surfaceSet = false;
        anchor = head = null;
    }

    /** Another selection layer already owns this gesture. */
    static boolean busy() {
        return dragging || popup;
    }

    /**
     * Drops the selection and both geometry caches, so geometry is measured afresh on the next
     * use.
     */
    public static void closed() {
        clear();
        GEO.clear();
        WGEO.clear();
    }

    /**
     * Maps each code point of one wrapped part to its [start,end) in the
     * message string, skipping whitespace the wrap dropped; characters that
     * cannot be matched get an empty range at the current position.
     */
    private static Geo measure(Font f, FormattedCharSequence line, String s, int[] p) {
        // p is a one-element cursor shared by all parts of one message, so each part resumes
        // matching where the previous part stopped.
        List<Integer> st = new ArrayList<>(), en = new ArrayList<>();
        List<Float> xs = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        float[] x = {0};
        int from = p[0];
        line.accept((i1, style, cp) -> {
            // Left edge of each glyph; one more edge is added after the walk, so xs is one longer
            // than the start and end arrays.
            xs.add(x[0]);
            // Width is measured per code point with its own style, so bold or other styled glyphs
            // get their rendered width.
            x[0] += f.width(FormattedCharSequence.forward(new String(Character.toChars(cp)), style));
            plain.appendCodePoint(cp);
            int q = p[0];
            // Skips only whitespace the wrap dropped. Example: in "a  b" split into "a" and "b",
            // the second part starts with p at 1, q skips to 3, and 'b' gets [3,4).
            while (q < s.length() && s.codePointAt(q) != cp && Character.isWhitespace(s.codePointAt(q)))
                q += Character.charCount(s.codePointAt(q));
            if (q < s.length() && s.codePointAt(q) == cp) {
                st.add(q);
                en.add(q + Character.charCount(cp));
                p[0] = q + Character.charCount(cp);
            } else {
                st.add(p[0]);
                en.add(p[0]);
            }
            return true;
        });
        xs.add(x[0]);
        int[] a = new int[st.size()], b = new int[en.size()];
        float[] w = new float[xs.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = st.get(i);
            b[i] = en.get(i);
        }
        for (int i = 0; i < w.length; i++) w[i] = xs.get(i);
        return new Geo(plain.toString(), a, b, w, from);
    }

    /**
     * The parts must arrive in reading order, because the shared cursor only moves forward.
     */
    private static List<Geo> measureAll(Font f, List<FormattedCharSequence> lines, String s) {
        int[] p = {0};
        List<Geo> out = new ArrayList<>(lines.size());
        for (FormattedCharSequence l : lines) out.add(measure(f, l, s, p));
        return out;
    }

    /**
     * Styling is dropped, so a rendered part can be compared with the plain text cached in Geo.
     */
    private static String plainOf(FormattedCharSequence l) {
        StringBuilder b = new StringBuilder();
        l.accept((i, s, cp) -> {
            b.appendCodePoint(cp);
            return true;
        });
        return b.toString();
    }

    /**
     * Caret map for every visual chat line, top to bottom. Vanilla part
     * lines are matched against the chat's trimmed lines (cached per
     * message); chat window parts are re-wrapped with the font split.
     */
    private static List<VLine> lines(Minecraft mc) {
        // Coarse size cap: the whole cache is rebuilt rather than evicted entry by entry.
        if (GEO.size() > 600) GEO.clear();
        List<VLine> out = new ArrayList<>();
        Font f = mc.font;
        if (Modules.byId("chatwin").active()) {
            // For each window and message, the next part index not yet matched to a hit.
            Map<ChatWindows.Win, Map<ChatWindows.Msg, Integer>> usedBy = new IdentityHashMap<>();
            List<ChatWindows.Hit> hits = new ArrayList<>(ChatWindows.HITS);
            // Sorting by screen y makes a message's parts arrive top to bottom, matching the order
            // measureAll produced.
            hits.sort((x, y) -> Integer.compare(x.sy(), y.sy()));
            for (ChatWindows.Hit h : hits) {
                Map<ChatWindows.Msg, Integer> used = usedBy.computeIfAbsent(h.win(), k -> new IdentityHashMap<>());
                Component c = h.msg().c();
                // Wrap width and cache key; a window 150 wide gives 140, and narrow windows never
                // drop below 20.
                int innerW = Math.max(20, h.win().w - 10);
                List<Geo> gs = geoWin(f, c, innerW);
                String pl = plainOf(h.line());
                int fromPart = used.getOrDefault(h.msg(), 0);
                Geo g = null;
                // parts of one message are consumed in order, so equal parts map to successive geometries
                for (int k = fromPart; k < gs.size(); k++)
                    if (gs.get(k).plain().equals(pl)) {
                        g = gs.get(k);
                        used.put(h.msg(), k + 1);
                        break;
                    }
                // A hit whose text matches no remaining part gets no caret map and cannot be
                // selected.
                if (g == null) continue;
                float[] xs = new float[g.x().length];
                // Screen x is the hit's x plus the font x times the scale; sx 100, glyph edge 12,
                // scale 0.5 gives 106.
                for (int k = 0; k < xs.length; k++) xs[k] = h.sx() + g.x()[k] * h.sc();
                out.add(new VLine(h.win(), c, g.start(), g.end(), xs, g.from(), h.sy() - Math.round(h.sc()), h.sh()));
            }
        }
        // Vanilla lines are not mapped while ChatSearch is active.
        if (mc.gui == null || ChatSearch.active()) return out;
        ChatComponent chat = mc.gui.getChat();
        ChatComponentAccessor a = (ChatComponentAccessor) chat;
        List<GuiMessage.Line> tr = a.noway$trimmed();
        int scroll = a.noway$scroll();
        // Rows actually drawn: with 30 trimmed lines, scroll 25 and 20 lines per page, only 5 rows
        // remain.
        int visible = Math.min(tr.size() - scroll, chat.getLinesPerPage());
        if (visible <= 0) return out;
        // As used below, b[0] is the left x, b[1] the bottom y and b[3] the row height in screen
        // pixels.
        double[] b = ChatHit.vanillaBox(mc);
        // Converts font units to screen pixels by the ratio of row height to the chat's line
        // height.
        double s = b[3] / a.noway$lineHeight();
        float textX = (float) (b[0] + 4 * s);
        // Trimmed index 0 is the newest line, so k = 0 is the bottom row.
        for (int k = visible - 1; k >= 0; k--) { // bottom row is newest
            int ti = k + scroll; // trimmed index; walk neighbours to bound the message's parts
            GuiMessage gm = McCompat.parent(tr.get(ti));
            // A message's parts sit next to each other in the trimmed list; the highest index, hi,
            // holds its first part.
            int hi = ti, lo = ti;
            while (hi + 1 < tr.size() && McCompat.parent(tr.get(hi + 1)) == gm) hi++;
            while (lo - 1 >= 0 && McCompat.parent(tr.get(lo - 1)) == gm) lo--;
            final int fhi = hi, flo = lo;
            List<Geo> gs = GEO.computeIfAbsent(gm, key -> {
                List<FormattedCharSequence> ls = new ArrayList<>();
                // Walking from hi down to lo feeds the parts in reading order, as measureAll
                // requires.
                for (int i = fhi; i >= flo; i--) ls.add(tr.get(i).content());
                return measureAll(f, ls, gm.content().getString());
            });
            // The part number within the message: parts at trimmed 4..6 with ti = 5 give part 1.
            int part = hi - ti;
            // A rewrap, such as a chat width change, alters the part count or text; the stale
            // entry is dropped, remeasured on the next call, and this row is skipped for now.
            if (part >= gs.size() || gs.size() != hi - lo + 1
                    || !gs.get(part).plain().equals(plainOf(tr.get(ti).content()))) {
                GEO.remove(gm); // cached geometry no longer matches the rendered parts
                continue;
            }
            Geo g = gs.get(part);
            float[] xs = new float[g.x().length];
            for (int j = 0; j < xs.length; j++) xs[j] = (float) (textX + g.x()[j] * s);
            // Row top is the bottom minus k+1 rows: bottom 200, row height 9 and k = 0 give 191.
            int top = (int) Math.floor(b[1] - (k + 1) * b[3]);
            out.add(new VLine(null, gm.content(), g.start(), g.end(), xs, g.from(), top, (int) Math.ceil(b[3])));
        }
        return out;
    }

    // Chat window geometry, cached per message and inner width.
    private static final Map<Component, Map<Integer, List<Geo>>> WGEO = new IdentityHashMap<>();

    private static List<Geo> geoWin(Font f, Component c, int innerW) {
        if (WGEO.size() > 600) WGEO.clear();
        return WGEO.computeIfAbsent(c, k -> new HashMap<>())
                .computeIfAbsent(innerW, w -> measureAll(f, f.split(c, w), c.getString()));
    }

    /** Nearest caret (string index) for an x on one visual line. */
    private static int caret(VLine l, double mx) {
        // A line with no glyphs has a single caret at its string offset.
        if (l.start().length == 0) return l.from();
        // Returns the start of the first glyph whose midpoint lies right of mx. With edges 10, 16,
        // 22 for indices 0 and 1, mx = 14 passes midpoint 13 and stops at 19, giving 1; anything
        // past the last midpoint returns the end of the last glyph.
        for (int j = 0; j < l.start().length; j++)
            if (mx < (l.xs()[j] + l.xs()[j + 1]) / 2) return l.start()[j];
        return l.end()[l.end().length - 1];
    }

    private static VLine lineAt(List<VLine> ls, double mx, double my) {
        // The hit box reaches 6px left of the text and 40px past its end, so clicks just after a
        // short line still land; the first match in list order wins.
        for (VLine l : ls)
            if (my >= l.y() && my < l.y() + l.h() && mx >= l.xs()[0] - 6 && mx <= l.xs()[l.xs().length - 1] + 40)
                return l;
        return null;
    }

    /**
     * Gives each message a sortable ordinal, where a smaller ordinal comes first in copied text;
     * Integer.MIN_VALUE means the message is no longer listed.
     */
    private static int order(Minecraft mc, Component c) {
        if (surface == null) { // vanilla line: ordinal from the chat's message list
            List<GuiMessage> all = ((ChatComponentAccessor) mc.gui.getChat()).noway$all();
            // Counted from the list end by identity, so list index 0 gets the largest ordinal,
            // all.size().
            for (int i = 0; i < all.size(); i++) if (all.get(i).content() == c) return all.size() - i;
            return Integer.MIN_VALUE;
        }
        List<ChatWindows.Msg> l = ChatWindows.MSGS; // window line: index in the message list
        for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).c() == c) return i;
        return Integer.MIN_VALUE;
    }

    /**
     * Returns {first ordinal, first index, last ordinal, last index}. Anchor (5, 10) with head (3,
     * 2) yields {3, 2, 5, 10}; within one message the smaller index comes first.
     */
    private static long[] range(Minecraft mc) {
        if (!hasSelection()) return null;
        int oa = order(mc, anchor.c()), oh = order(mc, head.c());
        if (oa == Integer.MIN_VALUE || oh == Integer.MIN_VALUE) {
            // A message removed from the list leaves no way to order the ends, so the selection is
            // dropped.
            clear(); // a side left the message list: inert
            return null;
        }
        boolean fwd = oa < oh || (oa == oh && anchor.i() <= head.i());
        return fwd ? new long[]{oa, anchor.i(), oh, head.i()} : new long[]{oh, head.i(), oa, anchor.i()};
    }

    /** The selected substring: exact raw characters, wrap-free. */
    static String text(Minecraft mc) {
        long[] r = range(mc);
        if (r == null) return "";
        List<Component> msgs = new ArrayList<>();
        if (surface == null) {
            List<GuiMessage> all = ((ChatComponentAccessor) mc.gui.getChat()).noway$all();
            // Walking from the list end makes ordinals rise, so messages are collected in the same
            // order as range().
            for (int i = all.size() - 1; i >= 0; i--) {
                int o = all.size() - i;
                if (o >= r[0] && o <= r[2]) msgs.add(all.get(i).content());
            }
        } else {
            ChatWindows.Tab t = ChatWindows.tab(surface);
            for (int i = (int) r[0]; i <= r[2] && i < ChatWindows.MSGS.size(); i++) {
                ChatWindows.Msg m = ChatWindows.MSGS.get(i);
                // Both end messages are always kept; messages between them are kept only if they
                // pass the surface's tab filter.
                if (i == r[0] || i == r[2] || ChatWindows.matches(t, m.plain())) msgs.add(m.c());
            }
        }
        StringBuilder b = new StringBuilder();
        // The first message is cut from r[1], the last up to r[3], and middle ones are taken
        // whole, joined by '\n'. From index 6 of "hello world" to index 3 of "bye" this gives
        // "world\nbye"; indices are clamped to each string's length.
        for (int k = 0; k < msgs.size(); k++) {
            String s = msgs.get(k).getString();
            int from = k == 0 ? (int) Math.min(r[1], s.length()) : 0;
            int to = k == msgs.size() - 1 ? (int) Math.min(r[3], s.length()) : s.length();
            if (b.length() > 0) b.append('\n');
            if (to > from) b.append(s, from, to);
        }
        return b.toString().strip();
    }

    /**
     * Returns true only when the click is consumed, for a popup row or a double or triple click; a
     * single press leaves the event unconsumed.
     */
    public static boolean press(Minecraft mc, ChatScreen cs, double mx, double my, int button) {
        if (popup) { // the popup owns clicks while open
            // A click outside the popup rows falls through and closes the popup.
            int i = popupRow(mc, mx, my);
            if (i >= 0) {
                action(mc, cs, i);
                return true;
            }
        }
        popup = false;
        if (!usable() || button != 0 || ChatSearch.active() || MessageMenu.open()) {
            // Other buttons leave a selection intact, while a left click in these states discards
            // it.
            if (button == 0) clear(); // a fresh outside click abandons selection
            return false;
        }
        long now = System.currentTimeMillis();
        // Counts consecutive presses within MULTI ms and 4px of the last one; a third or later
        // press selects the whole message.
        clicks = (now - lastClick < MULTI && Math.abs(mx - lastX) < 4 && Math.abs(my - lastY) < 4)
                ? clicks + 1 : 1;
        lastClick = now;
        lastX = mx;
        lastY = my;
        List<VLine> ls = lines(mc);
        VLine l = lineAt(ls, mx, my);
        if (l == null) {
            clear();
            return false;
        }
        int i = caret(l, mx);
        if (clicks >= 2) { // word / line select
            String s = l.c().getString();
            int a, b;
            if (clicks == 2) {
                a = Math.min(i, s.length());
                b = a;
                // Example: in "foo bar" a caret at 3 (the space) steps back to 2, then widens to
                // [0,3), selecting "foo".
                if (b < s.length() && !wordChar(s.charAt(b)) && a > 0 && wordChar(s.charAt(a - 1))) {
                    a--;
                    b--; // on a gap, pick the word just left
                }
                while (a > 0 && wordChar(s.charAt(a - 1))) a--;
                while (b < s.length() && wordChar(s.charAt(b))) b++;
                // A lone punctuation mark is selected as one char rather than left empty.
                if (a == b && b < s.length()) b++; // single non-word char
            } else {
                // Takes the whole message string, not just the visual line that was clicked.
                a = 0;
                b = s.length();
            }
            surface = l.win();
            surfaceSet = true;
            anchor = new Pos(l.c(), a);
            head = new Pos(l.c(), b);
            pressed = dragging = false;
            finish(mc, mx, my);
            return true;
        }
        // Single click: waiting for a drag; a plain click copies nothing.
        clear();
        pressed = true;
        pressX = mx;
        pressY = my;
        surface = l.win();
        surfaceSet = true;
        anchor = head = new Pos(l.c(), i);
        return false;
    }

    private static boolean wordChar(char ch) {
        // Hyphens and apostrophes join words, so "foo-bar" and "don't" are selected as single
        // words.
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '-'
                || ch == '\'' || Character.getType(ch) == Character.OTHER_LETTER;
    }

    public static boolean drag(Minecraft mc, double mx, double my) {
        // Returns false below the threshold, so small jitters stay plain clicks.
        if (!pressed || !usable()) return false;
        if (!dragging && Math.hypot(mx - pressX, my - pressY) < DRAG) return false;
        dragging = true; // past the threshold: we own this gesture
        follow(mc, mx, my);
        return true;
    }

    /** Re-aim the head at the pointer, clamping to the surface ends. */
    private static void follow(Minecraft mc, double mx, double my) {
        // Only lines of the selection's own surface are considered, so a drag cannot cross into
        // another window.
        List<VLine> ls = new ArrayList<>();
        for (VLine l : lines(mc)) if (l.win() == surface) ls.add(l);
        if (ls.isEmpty()) return;
        VLine top = ls.get(0), bottom = ls.get(0);
        for (VLine l : ls) {
            if (l.y() < top.y()) top = l;
            if (l.y() > bottom.y()) bottom = l;
        }
        VLine at = null;
        for (VLine l : ls) if (my >= l.y() && my < l.y() + l.h()) {
            at = l;
            break;
        }
        // Inside a row the head follows the caret; above the top line it clamps to that line's
        // first char, and below the bottom line to its last. In a gap between rows the head stays
        // where it is.
        if (at != null) head = new Pos(at.c(), caret(at, mx));
        else if (my < top.y()) head = new Pos(top.c(), top.start().length == 0 ? top.from() : top.start()[0]);
        else if (my >= bottom.y() + bottom.h())
            head = new Pos(bottom.c(), bottom.end().length == 0 ? bottom.from() : bottom.end()[bottom.end().length - 1]);
    }

    public static boolean release(Minecraft mc, double mx, double my) {
        if (!pressed) return false;
        pressed = false;
        // A press that never became a drag drops its caret, so a plain click copies nothing.
        if (!dragging) {
            clear();
            return false;
        }
        dragging = false;
        finish(mc, mx, my);
        return true;
    }

    private static void finish(Minecraft mc, double mx, double my) {
        // A drag that returned to the anchor ends with an empty selection and is discarded.
        if (!hasSelection()) {
            clear();
            return;
        }
        if (module().flag("autocopy")) copy(mc);
        if (module().flag("popup")) {
            popup = true;
            // The popup opens 6px below and right of the pointer; popupBox clamps it to the
            // screen.
            popX = (int) mx + 6;
            popY = (int) my + 6;
        }
    }

    /** Ctrl+C copies a live selection; Escape abandons it. */
    public static boolean key(Minecraft mc, KeyEvent e) {
        // Keys pass through untouched unless something is selected.
        if (!hasSelection()) return false;
        if (e.isCopy()) {
            copy(mc);
            return true;
        }
        if (e.isEscape()) {
            clear();
            return true;
        }
        return false;
    }

    private static void copy(Minecraft mc) {
        String t = text(mc);
        // An empty selection never overwrites the clipboard.
        if (t.isEmpty()) return;
        mc.keyboardHandler.setClipboard(t);
        ChatCopy.copied(t);
    }

    private static void action(Minecraft mc, ChatScreen cs, int i) {
        // The text is read before clear(), which would otherwise make text() return "".
        String t = text(mc);
        popup = false;
        if (i == 0) { // Copy
            copy(mc);
            clear();
        } else if (i == 1) { // Search: newlines become spaces
            clear();
            ChatSearch.startWith(cs, t.replace('\n', ' '));
        }
    }

    private static int[] popupBox(Minecraft mc) {
        Font f = mc.font;
        int w = 0;
        // The box is the widest label plus 16px wide and 13px per row plus 6px tall, so two
        // actions give a height of 32.
        for (String a : ACTIONS) w = Math.max(w, f.width(Modules.toSmallCaps(a)));
        w += 16;
        int h = ACTIONS.length * 13 + 6;
        Window win = mc.getWindow();
        int x = Math.max(2, Math.min(popX, win.getGuiScaledWidth() - w - 2));
        int y = popY;
        // Near the bottom it flips above the pointer: popY - h - 14 places its lower edge 8px
        // above the pointer.
        if (y + h > win.getGuiScaledHeight() - 16) y = popY - h - 14;
        return new int[]{x, Math.max(2, y), w, h};
    }

    private static int popupRow(Minecraft mc, double mx, double my) {
        int[] b = popupBox(mc);
        // 3px of padding at top and bottom belongs to no row.
        if (mx < b[0] || mx >= b[0] + b[2] || my < b[1] + 3 || my >= b[1] + b[3] - 3) return -1;
        // Row from the offset: my = b[1] + 20 gives 17 / 13 = 1, which is Search.
        int i = (int) ((my - b[1] - 3) / 13);
        return i >= 0 && i < ACTIONS.length ? i : -1;
    }

    public static void render(GuiGraphicsExtractor g, Minecraft mc, ChatScreen cs, int mx, int my) {
        if (!surfaceSet) return;
        // Disabling the module drops any selection at the next frame.
        if (!usable()) {
            clear();
            return;
        }
        long now = System.currentTimeMillis();
        // Edge auto-scroll (dragging only): walks the surface one step up/down.
        if (dragging) {
            List<VLine> ls = new ArrayList<>();
            for (VLine l : lines(mc)) if (l.win() == surface) ls.add(l);
            if (!ls.isEmpty() && now - lastScroll > SCROLL_EVERY) {
                int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
                for (VLine l : ls) {
                    top = Math.min(top, l.y());
                    bottom = Math.max(bottom, l.y() + l.h());
                }
                // dir is 1 when the pointer is above the surface's lines, -1 when below, and 0
                // inside.
                int dir = my < top ? 1 : (my >= bottom ? -1 : 0);
                if (dir != 0) {
                    lastScroll = now;
                    if (surface == null) mc.gui.getChat().scrollChat(dir);
                    else surface.scroll = Math.max(0, Math.min(ChatWindows.MSGS.size(), surface.scroll + dir));
                    follow(mc, mx, my);
                }
            }
        }
        long[] r = range(mc);
        if (r == null) return;
        int color = module().colorVal("Selection color");
        for (VLine l : lines(mc)) {
            if (l.win() != surface) continue; // one surface at a time, no bleed-through
            int o = order(mc, l.c());
            // A message outside the ordinal range is not highlighted.
            if (o < r[0] || o > r[2]) continue;
            float x0 = Float.MAX_VALUE, x1 = -1;
            for (int j = 0; j < l.start().length; j++) {
                if (l.end()[j] == l.start()[j]) continue;
                // A glyph is lit if its message comes after the first one or it starts at or after
                // r[1], and its message comes before the last one or it ends at or before r[3].
                // With r = {7, 2, 7, 5}, glyphs at 2, 3 and 4 are lit.
                boolean afterStart = o > r[0] || l.start()[j] >= r[1];
                boolean beforeEnd = o < r[2] || l.end()[j] <= r[3];
                if (afterStart && beforeEnd) {
                    x0 = Math.min(x0, l.xs()[j]);
                    x1 = Math.max(x1, l.xs()[j + 1]);
                }
            }
            // One rectangle spans the leftmost to rightmost lit glyph, rounded outward to whole
            // pixels.
            if (x1 > x0) g.fill((int) Math.floor(x0), l.y(), (int) Math.ceil(x1), l.y() + l.h(), color);
        }
        // The popup is hidden while dragging; the hovered row gets a highlight and white text.
        if (popup && !dragging) {
            Font f = mc.font;
            int[] b = popupBox(mc);
            GlassKit.panel(g, b[0], b[1], b[2], b[3]);
            int hv = popupRow(mc, mx, my);
            for (int i = 0; i < ACTIONS.length; i++) {
                int ry = b[1] + 3 + i * 13;
                if (i == hv) GlassKit.row(g, b[0] + 2, ry, b[2] - 4, 13, false, true);
                g.text(f, Modules.toSmallCaps(ACTIONS[i]), b[0] + 8, ry + 3, i == hv ? 0xFFFFFFFF : 0xFFD8DAE0, false);
            }
        }
    }

    /**
     * Dev command: drives press/drag/release through the normal handlers
     * on the open chat screen, copies the result and logs the selected text.
     */
    static void dev(Minecraft mc, String[] a) {
        if (!(mc.screen instanceof ChatScreen cs)) {
            LoggerFactory.getLogger("Noway").info("[Noway] dselect: open the chat first (chat)");
            return;
        }
        try {
            if (a.length >= 2 && (a[1].equals("auto") || a[1].equals("autoword"))) {
                // Pick points relative to the measured bottom lines.
                List<VLine> ls = new ArrayList<>(lines(mc));
                // Lines with fewer than 4 edges are dropped, so indices 2 and length/2 + 1 stay in
                // range.
                ls.removeIf(l -> l.xs().length < 4);
                if (ls.isEmpty()) {
                    LoggerFactory.getLogger("Noway").info("[Noway] dselect: no chat lines on screen");
                    return;
                }
                ls.sort((x, y) -> Integer.compare(y.y(), x.y())); // bottom line first
                VLine bottom = ls.get(0);
                VLine upper = ls.size() > 1 && ls.get(1).win() == bottom.win() ? ls.get(1) : bottom;
                // Resetting lastClick makes the first synthetic press a single click; the
                // press-release-press that follows then forms a double click.
                lastClick = 0;
                if (a[1].equals("autoword")) {
                    double x = (bottom.xs()[bottom.xs().length / 2] + bottom.xs()[bottom.xs().length / 2 + 1]) / 2;
                    double y = bottom.y() + bottom.h() / 2.0;
                    press(mc, cs, x, y, 0);
                    release(mc, x, y);
                    press(mc, cs, x, y, 0);
                } else {
                    double x1 = upper.xs()[2] + 0.5, y1 = upper.y() + upper.h() / 2.0;
                    int j = Math.min(8, bottom.xs().length - 1);
                    double x2 = bottom.xs()[j] - 0.5, y2 = bottom.y() + bottom.h() / 2.0;
                    press(mc, cs, x1, y1, 0);
                    // The first step moves DRAG + 2 pixels to pass the threshold before the real
                    // target.
                    drag(mc, x1 + DRAG + 2, y1);
                    drag(mc, x2, y2);
                    release(mc, x2, y2);
                }
            } else if (a.length >= 4 && a[1].equals("word")) {
                double x = Double.parseDouble(a[2]), y = Double.parseDouble(a[3]);
                lastClick = 0;
                press(mc, cs, x, y, 0);
                release(mc, x, y);
                press(mc, cs, x, y, 0);
            } else {
                double x1 = Double.parseDouble(a[1]), y1 = Double.parseDouble(a[2]);
                double x2 = Double.parseDouble(a[3]), y2 = Double.parseDouble(a[4]);
                lastClick = 0;
                press(mc, cs, x1, y1, 0);
                // The midpoint step crosses the drag threshold unless both points nearly coincide.
                drag(mc, (x1 + x2) / 2, (y1 + y2) / 2 + 0.1); // cross the threshold
                drag(mc, x2, y2);
                release(mc, x2, y2);
            }
            String t = text(mc);
            if (!t.isEmpty()) copy(mc);
            LoggerFactory.getLogger("Noway").info("[Noway] dselect: '{}'", t.replace("\n", "\\n"));
        } catch (Exception e) {
            // Missing or unparsable arguments land here and log the usage text.
            LoggerFactory.getLogger("Noway").info("[Noway] dselect <x1> <y1> <x2> <y2> | dselect word <x> <y>: {}", e.toString());
        }
    }
}
