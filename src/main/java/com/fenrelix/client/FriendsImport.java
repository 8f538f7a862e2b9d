/*
 * Collects pasted player names, turns them into a list of items, and sends one friend request per
 * queued name through FriendsApi.importAdd, paced by tick. The text buffer and its version counter
 * drive both parse and the cached line wrap, and items is rebuilt by parse and updated in place by
 * the importAdd callback. Names that are the user, existing friends or already requested are
 * marked as skips before anything is sent. draw must run before click and scroll, because it
 * stores the panel bounds they hit-test against. parse does nothing while a run is active, so the
 * items being sent stay stable.
 */
package com.fenrelix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import org.lwjgl.glfw.GLFW;

final class FriendsImport {
    private FriendsImport() {}

    /**
     * Item states: tick only picks up QUEUED items. SENT and FRIENDS_NOW count as successes, and
     * ALREADY, REQUESTED and SELF are skips that either parse or the server answer can set.
     */
    static final int QUEUED = 0, SENDING = 1, SENT = 2, FRIENDS_NOW = 3, REQUESTED = 4,
            ALREADY = 5, NOT_FOUND = 6, ERROR = 7, SELF = 8;

    /**
     * One unique name with its current state; reason holds explanatory text, but label only shows
     * it for ERROR and other unnamed states.
     */
    static final class Item {
        String name;
        int state;
        String reason = "";
        Item(String n, int s) { name = n; state = s; }
    }

    /**
     * Raw editor contents, changed only through openWith, insert and the delete keys; openWith and
     * insert cap its length at MAX_TEXT.
     */
    static final StringBuilder text = new StringBuilder();
    static final ArrayList<Item> items = new ArrayList<>();
    /**
     * Counts tokens rejected by FriendsApi.NAME plus unique names dropped past MAX_NAMES.
     */
    static int invalid;
    /**
     * ran is set by start and cleared by edited, so the "done" label and the progress bar refer to
     * a run on the unchanged text.
     */
    static boolean json, sending, ran;
    /**
     * Status message shown under the count line; an empty string means no message.
     */
    static String stop = "";
    static boolean open;

    private static final long GAP_MS = 300L;
    private static final int MAX_TEXT = 12000;
    private static final int MAX_NAMES = 400;
    /**
     * inFlight blocks tick from sending while an answer is pending; selAll marks the whole text as
     * selected, so the next delete or insert replaces it.
     */
    private static boolean inFlight, selAll;
    /**
     * Earliest wall-clock millisecond for the next send; the callback sets it GAP_MS after each
     * answer, and start sets it to 0.
     */
    private static long nextAt;
    private static int textVer;
    /**
     * Versions seen by the last parse; -1 guarantees that the first call parses.
     */
    private static int parsedText = -1, parsedFriends = -1;
    /**
     * Number of queued names when start ran, held fixed for the whole run so progress has a stable
     * denominator.
     */
    private static int runTotal;

    /**
     * The text is replaced only when no run is active, so opening the panel mid-run keeps the
     * items being sent; the panel opens in both cases.
     */
    static void openWith(String prefill) {
        if (!sending) {
            text.setLength(0);
            text.append(prefill.length() > MAX_TEXT ? prefill.substring(0, MAX_TEXT) : prefill);
            edited();
        }
        open = true;
    }

    /**
     * Bumping textVer invalidates both the parse result and the wrap cache. Clearing ran lets
     * friend-list changes re-trigger parse again.
     */
    private static void edited() {
        textVer++;
        ran = false;
        stop = "";
        selAll = false;
        scrollText = 0;
    }

    /**
     * Rebuilds items from the text, tagging skips against the current friend and outgoing-request
     * lists.
     */
    static void parse() {
        if (sending) return;
        // Skips work when the text is unchanged and either a run has happened on it or the friend
        // version is unchanged. Each callback bumps FriendsApi.version, so without the ran check a
        // re-parse would wipe the run's results: for example, version 5 against parsedFriends 4
        // still returns here while ran is true.
        if (parsedText == textVer && (ran || parsedFriends == FriendsApi.version)) return;
        parsedText = textVer;
        parsedFriends = FriendsApi.version;
        items.clear();
        invalid = 0;
        json = false;
        String src = text.toString();
        List<String> names = new ArrayList<>();
        String t = src.trim();
        // JSON is tried only when the trimmed text starts with { or [. If it yields no names, json
        // stays false and the text is split as plain tokens instead.
        if (t.startsWith("{") || t.startsWith("[")) json = fromJson(t, names);
        if (!json) {
            // A leading separator produces an empty first token, which the isEmpty check skips.
            for (String tok : src.split("[\\s,;]+")) {
                tok = strip(tok);
                if (tok.isEmpty()) continue;
                if (FriendsApi.NAME.matcher(tok).matches()) names.add(tok);
                else invalid++;
            }
        }
        String me = Minecraft.getInstance().getUser().getName();
        Set<String> seen = new HashSet<>();
        for (String n : names) {
            // Duplicates are dropped case-insensitively, keeping the first spelling, and they do
            // not count as invalid.
            if (!seen.add(n.toLowerCase(Locale.ROOT))) continue;
            // After 400 unique names, each further unique name is counted as invalid instead of
            // added.
            if (items.size() >= MAX_NAMES) { invalid++; continue; }
            Item it = new Item(n, QUEUED);
            // The checks run in order: self, existing friend, open outgoing request. Only a name
            // that passes all three stays QUEUED.
            if (n.equalsIgnoreCase(me)) { it.state = SELF; it.reason = "that is you"; }
            else if (FriendsApi.byNameNoway(n) != null) { it.state = ALREADY; it.reason = "already your friend"; }
            else for (FriendsApi.Req r : FriendsApi.OUT) {
                if (r.name().equalsIgnoreCase(n)) { it.state = REQUESTED; it.reason = "request already open"; break; }
            }
            items.add(it);
        }
    }

    /**
     * Trims wrapping punctuation from both ends only, so "\"Alex\"." becomes Alex. Inner
     * characters stay, so "a.b" later fails NAME and counts as invalid.
     */
    private static String strip(String tok) {
        int a = 0, b = tok.length();
        final String junk = "\"'`[](){}<>.:!?";
        while (a < b && junk.indexOf(tok.charAt(a)) >= 0) a++;
        while (b > a && junk.indexOf(tok.charAt(b - 1)) >= 0) b--;
        return tok.substring(a, b);
    }

    /**
     * Keys are compared in lower case. The regex below is used only when the JSON does not parse,
     * and it accepts only values of 3 to 16 letters, digits or underscores.
     */
    private static final Set<String> NAME_KEYS = Set.of("name", "username", "playername",
            "player_name", "ign", "displayname", "nick", "nickname", "mcname",
            "minecraftname", "lastknownname");
    private static final Pattern JSON_NAME = Pattern.compile(
            "\"(?i:name|username|playerName|player_name|ign|displayName|nick|nickname|mcName|minecraftName|lastKnownName)\"\\s*:\\s*\"([A-Za-z0-9_]{3,16})\"");

    /**
     * If parsing throws, the raw text is scanned with JSON_NAME for "key": "value" pairs, so a
     * truncated paste still yields names. Returns true only if at least one name was found.
     */
    private static boolean fromJson(String t, List<String> out) {
        try {
            walk(JsonParser.parseString(t), out, false);
        } catch (Exception e) {
            Matcher m = JSON_NAME.matcher(t);
            while (m.find()) out.add(m.group(1));
        }
        return !out.isEmpty();
    }

    /**
     * A string is accepted either as the direct value of a name key or as a string element of any
     * array, so both ["Steve","Alex"] and {"friends":[{"name":"Steve"}]} yield names. Nested
     * containers get nameKey false, so a name key applies only to its own string value.
     */
    private static void walk(JsonElement e, List<String> out, boolean nameKey) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isString() && nameKey && FriendsApi.NAME.matcher(p.getAsString()).matches()) out.add(p.getAsString());
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (x.isJsonPrimitive() && x.getAsJsonPrimitive().isString()) {
                    String s = x.getAsString();
                    if (FriendsApi.NAME.matcher(s).matches()) out.add(s);
                } else walk(x, out, false);
            }
        } else {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet())
                walk(en.getValue(), out, NAME_KEYS.contains(en.getKey().toLowerCase(Locale.ROOT)));
        }
    }

    /**
     * Linear count, called several times per frame by draw and done.
     */
    static int queued() {
        int n = 0;
        for (Item it : items) if (it.state == QUEUED) n++;
        return n;
    }

    /**
     * Answered names in this run: runTotal minus still-queued names minus the one in flight. For
     * example, 10 total with 3 queued and 1 in flight gives 6. A name re-queued by a server limit
     * lowers this again.
     */
    static int done() {
        return runTotal - queued() - (inFlight ? 1 : 0);
    }

    static int total() {
        return runTotal;
    }

    /**
     * Parses first so items match the current text. A run needs at least one queued name and net
     * == 2 unless fake is set. nextAt 0 lets the first tick send at once.
     */
    static void start() {
        parse();
        if (sending) return;
        if (queued() == 0) return;
        if (!FriendsApi.fake && FriendsApi.net != 2) {
            stop = "No Way friends offline, try again when connected";
            return;
        }
        sending = true;
        ran = true;
        stop = "";
        nextAt = 0;
        selAll = false;
        runTotal = queued();
    }

    /**
     * Only clears sending; a request already in flight still completes, and its callback records
     * the result.
     */
    static void stopNow() {
        if (sending) {
            sending = false;
            stop = "stopped, the rest stays queued";
        }
    }

    // Sends the next queued name once the previous answer is in and GAP_MS has passed
    static void tick() {
        if (!sending || inFlight) return;
        long now = System.currentTimeMillis();
        if (now < nextAt) return;
        Item cur = null;
        for (Item it : items) if (it.state == QUEUED) { cur = it; break; }
        // No queued names remain, so the run ends and the friend list is refreshed. The success
        // count covers every item, including results from earlier runs on the same text.
        if (cur == null) {
            sending = false;
            FriendsApi.refresh();
            int ok = 0;
            for (Item it : items) if (it.state == SENT || it.state == FRIENDS_NOW) ok++;
            FriendsApi.note("import done: " + ok + (ok == 1 ? " request" : " requests") + " sent");
            return;
        }
        // The connection is rechecked before each send. Stopping here leaves the remaining names
        // QUEUED, and start recomputes runTotal from them.
        if (!FriendsApi.fake && FriendsApi.net != 2) {
            sending = false;
            stop = "connection lost, press send to go on";
            return;
        }
        // Marking the item SENDING before the async call keeps later scans from picking it again.
        cur.state = SENDING;
        inFlight = true;
        final Item target = cur;
        // The next send is scheduled GAP_MS after the answer arrives, not after the send, so the
        // spacing holds whatever the latency.
        FriendsApi.importAdd(cur.name, (res, real, code, reason) -> {
            inFlight = false;
            nextAt = System.currentTimeMillis() + GAP_MS;
            // The server's spelling is adopted only when it differs from the typed name by case
            // alone.
            if (real != null && real.equalsIgnoreCase(target.name)) target.name = real;
            if (code == 0) {
                // Code 0 is success, and res tells the outcome apart; any unrecognised res is
                // treated as a sent request.
                switch (res) {
                    case "already" -> { target.state = ALREADY; target.reason = "already your friend"; }
                    case "pending" -> { target.state = REQUESTED; target.reason = "request already open"; }
                    case "friends" -> { target.state = FRIENDS_NOW; target.reason = "had asked you, friends now"; }
                    default -> { target.state = SENT; target.reason = "request sent"; }
                }
            } else if (code == 404) {
                // A 404 answer means no account exists with that name.
                target.state = NOT_FOUND;
                target.reason = "no Minecraft account with that name";
            } else if (code == 429 || (code == 409 && reason.contains("open requests") && !reason.contains("that player"))
                    || (code == 409 && reason.contains("list full"))) {
                // server limit: stop the run, the rest stays queued
                target.state = QUEUED;
                // The condition separates a 409 about the user's own open-request cap or a full
                // list, which stops the run, from a 409 that mentions "that player", which falls
                // through to ERROR.
                sending = false;
                // A 429 gets a fixed message; the other limit cases show the server's reason as
                // given.
                stop = code == 429 ? "limit: 30 requests per hour, send the rest later" : reason;
            } else {
                // Any other code becomes ERROR, and a null or empty reason is shown as "error".
                target.state = ERROR;
                target.reason = reason == null || reason.isEmpty() ? "error" : reason;
            }
            // Bumps the shared friends version; parse ignores it while ran holds for this text.
            FriendsApi.version++;
        });
    }

    // ---- UI state computed by draw, used by click ----

    private static List<String> wrapped = new ArrayList<>();
    /**
     * Wrap cache key: the text version and the inner width used for the last wrap.
     */
    private static int wrappedVer = -1, wrappedW = -1;
    private static int scrollText, scrollRes;
    private static Item hoverItem;
    /**
     * Panel bounds recorded by draw for click and scroll; chipsH is the chip content height from
     * the previous frame.
     */
    private static int lx, ly, lw, lh, chipsH;

    /**
     * The panel is at most 360 by 250 and shrinks to leave 24 and 20 pixel margins on small
     * screens.
     */
    private static int pw(int sw) { return Math.min(sw - 24, 360); }
    private static int ph(int sh) { return Math.min(sh - 20, 250); }

    private static final int TEXT = 0xFFF5F5F7, SOFT = 0xFFD4D6DC, DIM = 0x88F5F5F7, FAINT = 0x55F5F5F7;

    /**
     * Parses every frame, which costs little when the versions are unchanged, and records the
     * bounds before drawing the text area, the count line and button, the status line, the chips,
     * the legend and the tooltip.
     */
    static void draw(GuiGraphicsExtractor g, Font font, int sw, int sh, int mx, int my) {
        parse();
        int w = pw(sw), h = ph(sh);
        int x = (sw - w) / 2, y = (sh - h) / 2;
        lx = x; ly = y; lw = w; lh = h;

        GlassKit.dim(g, sw, sh);
        Glass.tint(g, x, y, w, h, 10, SpaceBackground.argb(235, 0x07080B));
        GlassKit.panel(g, x, y, w, h);

        Modules.smallCaps(g, font, "Import friends", x + 12, y + 10, TEXT, false);
        boolean cHover = in(mx, my, x + w - 22, y + 7, 14, 14);
        GlassKit.button(g, x + w - 22, y + 7, 14, 14, cHover);
        g.text(font, "x", x + w - 17, y + 10, cHover ? TEXT : DIM, false);

        g.text(font, cut(font, "Paste names from your old client. Space, comma or new line.", w - 24),
                x + 12, y + 23, DIM, false);
        GlassKit.line(g, x + 10, y + 35, w - 20);

        int ax = ax(x), ay = ay(y), aw = aw(w), ah = ah(h);
        boolean aHover = in(mx, my, ax, ay, aw, ah);
        Glass.tint(g, ax, ay, aw, ah, 5, SpaceBackground.argb(sending ? 150 : 205, 0x050608));
        Glass.draw(g, ax, ay, aw, ah, 5, GlassKit.hover(ax, ay, aHover), -1, 1, sending ? .5f : .9f);
        drawText(g, font, ax, ay, aw, ah);

        int cy = ay + ah + 7;
        int q = queued();
        int skipped = 0;
        for (Item it : items) if (it.state == ALREADY || it.state == REQUESTED || it.state == SELF) skipped++;

        // Shows the name being sent, clamped to runTotal: 6 done out of 10 reads "sending 7 / 10".
        String count = sending ? "sending " + Math.min(runTotal, done() + 1) + " / " + runTotal
                : q + (q == 1 ? " name" : " names");
        g.text(font, count, x + 12, cy + 2, TEXT, false);
        int ex = x + 12 + font.width(count) + 8;
        StringBuilder extra = new StringBuilder();
        if (!sending && skipped > 0) extra.append(skipped).append(" skipped  ");
        if (!sending && invalid > 0) extra.append(invalid).append(" invalid  ");
        if (!sending && json) extra.append("from json");

        // click builds this same label to get the button width; the two must match, or clicks miss
        // the drawn button.
        String bl = sending ? "stop" : q == 0 && ran ? "done" : "send " + q + (q == 1 ? " request" : " requests");
        int bw = Modules.smallCapsWidth(font, bl) + 18;
        int bx = x + w - 12 - bw, by = cy - 2;
        // click does not read this flag, but start returns early in the same cases, so clicking a
        // disabled button does nothing.
        boolean off = !sending && (q == 0 || (!FriendsApi.fake && FriendsApi.net != 2));
        if (extra.length() > 0) g.text(font, cut(font, extra.toString().trim(), bx - 6 - ex), ex, cy + 2, DIM, false);
        boolean bHover = !off && in(mx, my, bx, by, bw, 15);
        GlassKit.button(g, bx, by, bw, 15, bHover, !off && !sending);
        Modules.smallCaps(g, font, bl, bx + 9, by + 4, off ? FAINT : bHover ? TEXT : SOFT, false);

        int sy = cy + 16;
        // The progress bar shows during a run, or after a run that ended without a stop message.
        // The fraction is clamped to 0 to 1: 5 of 20 with tw 336 fills 84 pixels.
        if (ran && runTotal > 0 && (sending || stop.isEmpty())) {
            int tw = w - 24;
            int fw = Math.round(tw * Math.max(0, Math.min(1, done() / (float) runTotal)));
            Glass.tint(g, x + 12, sy + 3, tw, 3, 1.5f, SpaceBackground.argb(40, 0xF4F5F8));
            if (fw > 2) Glass.tint(g, x + 12, sy + 3, fw, 3, 1.5f, SpaceBackground.argb(210, 0xF4F5F8));
        } else if (!stop.isEmpty()) {
            g.text(font, cut(font, stop, w - 24), x + 12, sy, SOFT, false);
        } else if (!FriendsApi.fake && FriendsApi.net != 2) {
            g.text(font, "No Way friends offline: connect first", x + 12, sy, DIM, false);
        } else {
            g.text(font, cut(font, "one request every 0.3 s, at most 30 per hour", w - 24), x + 12, sy, FAINT, false);
        }

        // The result area spans from below the status line to 22 pixels above the panel bottom;
        // chips are drawn only if it is taller than 12.
        int rx = x + 12, ry = sy + 13, rw = w - 24, rh = y + h - 22 - ry;
        hoverItem = null;
        if (rh > 12) drawChips(g, font, rx, ry, rw, rh, mx, my);

        int gx = x + 12, gy = y + h - 15;
        // The legend shows five of the states, and the two parallel arrays must stay the same
        // length.
        int[] ls = { SENT, ALREADY, NOT_FOUND, ERROR, QUEUED };
        String[] ln = { "sent", "already", "not found", "error", "queued" };
        for (int i = 0; i < ls.length; i++) {
            dot(g, gx, gy + 2, ls[i]);
            Modules.smallCaps(g, font, ln[i], gx + 8, gy, FAINT, false);
            gx += 8 + Modules.smallCapsWidth(font, ln[i]) + 10;
        }

        if (hoverItem != null) tip(g, font, sw, sh, mx, my, hoverItem.name, label(hoverItem));
        else if (bHover && !sending) tip(g, font, sw, sh, mx, my, "send friend requests", "one by one, results show on each name");
    }

    private static int ax(int x) { return x + 12; }
    private static int ay(int y) { return y + 41; }
    private static int aw(int w) { return w - 24; }
    /**
     * The text area is 32% of the panel height, clamped to 34..84; h 250 gives 80.
     */
    private static int ah(int h) { return Math.max(34, Math.min(84, (int) (h * 0.32f))); }

    /**
     * Re-wraps only when the text or the width changes. Splitting with -1 keeps empty lines, and a
     * character wider than iw is forced onto its own row so the loop always advances.
     */
    private static void drawText(GuiGraphicsExtractor g, Font font, int ax, int ay, int aw, int ah) {
        int iw = aw - 12;
        if (wrappedVer != textVer || wrappedW != iw) {
            wrappedVer = textVer;
            wrappedW = iw;
            wrapped = new ArrayList<>();
            for (String line : text.toString().split("\n", -1)) {
                String rest = line;
                do {
                    String part = font.plainSubstrByWidth(rest, iw);
                    if (part.isEmpty() && !rest.isEmpty()) part = rest.substring(0, 1);
                    wrapped.add(part);
                    rest = rest.substring(part.length());
                } while (!rest.isEmpty());
            }
        }
        // Rows are 10 pixels tall. scrollText counts rows up from the bottom, so 0 shows the end
        // where typing happens: with 20 rows, 7 visible and scroll 3, rows 10 to 16 are drawn.
        int visible = Math.max(1, (ah - 8) / 10);
        int maxScroll = Math.max(0, wrapped.size() - visible);
        scrollText = Math.max(0, Math.min(maxScroll, scrollText));
        int first = Math.max(0, wrapped.size() - visible - scrollText);

        g.enableScissor(ax + 1, ay + 1, ax + aw - 1, ay + ah - 1);
        // The placeholder example names show the accepted separators.
        if (text.length() == 0) {
            g.text(font, "Notch, jeb_  Dinnerbone", ax + 6, ay + 5, FAINT, false);
            g.text(font, "Grumm; xXSlayerXx", ax + 6, ay + 15, FAINT, false);
            Modules.smallCaps(g, font, "paste with ctrl+v", ax + 6, ay + ah - 13, FAINT, false);
        }
        int ty = ay + 5;
        for (int i = first; i < Math.min(wrapped.size(), first + visible); i++) {
            String l = wrapped.get(i);
            if (selAll && !l.isEmpty()) g.fill(ax + 5, ty - 1, ax + 6 + font.width(l) + 1, ty + 9, 0x44F4F5F8);
            g.text(font, l, ax + 6, ty, sending ? DIM : TEXT, false);
            // The caret is drawn only after the last wrapped row, because all input appends at the
            // end.
            if (!sending && i == wrapped.size() - 1 && text.length() > 0)
                g.fill(ax + 7 + font.width(l), ty - 1, ax + 8 + font.width(l), ty + 9, 0xCCF4F5F8);
            ty += 10;
        }
        if (!sending && text.length() == 0) g.fill(ax + 6, ay + 4, ax + 7, ay + 14, 0x66F4F5F8);
        g.disableScissor();
        if (maxScroll > 0) {
            int view = ah - 4;
            int bar = Math.max(8, view * visible / wrapped.size());
            // The thumb offset is inverted because scrolling counts from the bottom, so scrollText
            // 0 puts the thumb at the bottom.
            GlassKit.scrollbar(g, ax + aw - 5, ay + 2, view, (view - bar) - (view - bar) * scrollText / maxScroll, bar);
        }
    }

    /**
     * Flows chips left to right in wrapping rows. The clamp uses chipsH from the previous frame,
     * so the scroll range lags one frame after the items change.
     */
    private static void drawChips(GuiGraphicsExtractor g, Font font, int rx, int ry, int rw, int rh, int mx, int my) {
        if (items.isEmpty()) {
            String s = text.length() == 0 ? "Names show up here."
                    : invalid > 0 ? "No valid names (3-16 letters, digits, _)." : "No names yet.";
            g.text(font, s, rx + (rw - font.width(s)) / 2, ry + rh / 2 - 4, DIM, false);
            chipsH = 0;
            return;
        }
        int maxScroll = Math.max(0, chipsH - rh);
        scrollRes = Math.max(0, Math.min(maxScroll, scrollRes));

        g.enableScissor(rx - 1, ry, rx + rw + 1, ry + rh);
        int cx = rx, cy = ry - scrollRes, chipH = 13, gap = 3;
        for (Item it : items) {
            int cw = font.width(it.name) + 18;
            // A chip wraps when it would cross the right edge minus 5, unless it is first in its
            // row, so an over-wide chip is still placed.
            if (cx + cw > rx + rw - 5 && cx > rx) { cx = rx; cy += chipH + gap; }
            // Off-screen chips still advance cx, which keeps the layout identical to a full draw.
            if (cy + chipH < ry || cy >= ry + rh) { cx += cw + gap; continue; }
            // Hover also requires the pointer to be inside the clip region, so clipped parts of a
            // chip do not catch hover.
            boolean over = in(mx, my, cx, cy, cw, chipH) && my >= ry && my < ry + rh;
            if (over) hoverItem = it;
            boolean faded = it.state == ALREADY || it.state == REQUESTED || it.state == SELF || it.state == NOT_FOUND;
            Glass.tint(g, cx, cy, cw, chipH, 6.5f, SpaceBackground.argb(it.state == SENT || it.state == FRIENDS_NOW ? 120 : 70,
                    it.state == SENT || it.state == FRIENDS_NOW ? 0x2A2C33 : 0x0A0B0F));
            Glass.draw(g, cx, cy, cw, chipH, 6.5f, GlassKit.hover(cx, cy, over), -1, faded ? .55f : 1, it.state == SENDING ? 1.6f : .7f);
            dot(g, cx + 5, cy + 4, it.state);
            g.text(font, it.name, cx + 13, cy + 3, faded ? DIM : it.state == QUEUED ? SOFT : TEXT, false);
            cx += cw + gap;
        }
        // Content height measured without the scroll offset, for next frame's clamp and for the
        // scrollbar.
        chipsH = (cy + scrollRes) + chipH - ry;
        g.disableScissor();
        if (chipsH > rh) {
            int bar = Math.max(10, rh * rh / chipsH);
            // Thumb top position; Math.max guards against dividing by zero.
            int bt = (rh - bar) * scrollRes / Math.max(1, chipsH - rh);
            GlassKit.scrollbar(g, rx + rw - 3, ry, rh, bt, bar);
        }
    }

    private static void dot(GuiGraphicsExtractor g, int x, int y, int state) {
        switch (state) {
            case SENT, FRIENDS_NOW -> Glass.tint(g, x, y, 5, 5, 2.5f, 0xFFF4F5F8);
            case ALREADY, REQUESTED, SELF -> Glass.tint(g, x, y, 5, 5, 2.5f, 0xFF8A8C93);
            case ERROR -> {
                Glass.tint(g, x, y, 5, 5, 2.5f, 0xFFF4F5F8);
                Glass.tint(g, x + 1, y + 1, 3, 3, 1.5f, 0xFF0A0B0F);
            }
            case NOT_FOUND -> {
                Glass.tint(g, x, y, 5, 5, 2.5f, 0xFF5A5C62);
                Glass.tint(g, x + 1, y + 1, 3, 3, 1.5f, 0xFF2A2C31);
            }
            case SENDING -> {
                Glass.tint(g, x, y, 5, 5, 2.5f, 0xFFC8CAD0);
                Glass.tint(g, x + 1.5f, y + 1.5f, 2, 2, 1, 0xFF0A0B0F);
            }
            default -> {
                Glass.tint(g, x, y, 5, 5, 2.5f, 0x66F4F5F8);
                Glass.tint(g, x + 1, y + 1, 3, 3, 1.5f, 0xFF0A0B0F);
            }
        }
    }

    /**
     * Fixed text for each state; the default branch covers ERROR and any unnamed value, and
     * appends the reason.
     */
    private static String label(Item it) {
        return switch (it.state) {
            case QUEUED -> "queued";
            case SENDING -> "sending...";
            case SENT -> "sent";
            case FRIENDS_NOW -> "friends now: they had asked you";
            case REQUESTED -> "skipped: request already open";
            case ALREADY -> "skipped: already your friend";
            case NOT_FOUND -> "not found: no Minecraft account";
            case SELF -> "skipped: that is you";
            default -> "error: " + it.reason;
        };
    }

    /**
     * Two-line tooltip kept at least 4 pixels inside the right and bottom screen edges.
     */
    private static void tip(GuiGraphicsExtractor g, Font font, int sw, int sh, int mx, int my, String a, String b) {
        int w = Math.max(font.width(a), font.width(b)) + 12, h = 27;
        int x = Math.min(mx + 10, sw - w - 4), y = Math.min(my + 10, sh - h - 4);
        GlassKit.tip(g, x, y, w, h);
        g.text(font, a, x + 6, y + 4, TEXT, false);
        g.text(font, b, x + 6, y + 15, DIM, false);
    }

    /**
     * Cuts s to fit w pixels with a "..." suffix; a non-positive width gives an empty string.
     */
    private static String cut(Font f, String s, int w) {
        if (w <= 0) return "";
        if (f.width(s) <= w) return s;
        return f.plainSubstrByWidth(s, Math.max(0, w - f.width("..."))) + "...";
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ---- input ----

    static boolean click(double mx, double my, Font font) {
        // Hit-tests against the bounds saved by the last draw. A click outside the panel or on the
        // close button closes it, and every path returns true so the event is consumed.
        int x = lx, y = ly, w = lw, h = lh;
        if (!in(mx, my, x, y, w, h)) { open = false; return true; }
        if (in(mx, my, x + w - 22, y + 7, 14, 14)) { open = false; return true; }
        int ah = ah(h);
        int cy = ay(y) + ah + 7;
        int q = queued();
        String bl = sending ? "stop" : q == 0 && ran ? "done" : "send " + q + (q == 1 ? " request" : " requests");
        int bw = Modules.smallCapsWidth(font, bl) + 18;
        int bx = x + w - 12 - bw;
        if (in(mx, my, bx, cy - 2, bw, 15)) {
            if (sending) stopNow(); else start();
            return true;
        }
        // The caret position is not tracked, so clicking in the text area only clears select-all.
        if (in(mx, my, ax(x), ay(y), aw(w), ah)) selAll = false;
        return true;
    }

    /**
     * Over the text area, scrollText moves by 3 rows per notch, counted from the bottom.
     * Elsewhere, chips scroll 18 pixels per notch in the opposite sense. Upper bounds are clamped
     * in draw.
     */
    static boolean scroll(double mx, double my, double sy) {
        int step = (int) Math.round(sy * 3);
        if (in(mx, my, ax(lx), ay(ly), aw(lw), ah(lh))) scrollText = Math.max(0, scrollText + step);
        else scrollRes = Math.max(0, scrollRes - step * 6);
        return true;
    }

    /**
     * Escape closes and Ctrl+Enter starts or stops. Copy and select-all still work during a run,
     * but the editing keys below are ignored so the text keeps matching the items being sent.
     */
    static boolean key(KeyEvent e) {
        int k = e.key();
        if (k == GLFW.GLFW_KEY_ESCAPE) { open = false; return true; }
        boolean enter = k == GLFW.GLFW_KEY_ENTER || k == GLFW.GLFW_KEY_KP_ENTER;
        if (enter && e.hasControlDown()) {
            if (sending) stopNow(); else start();
            return true;
        }
        Minecraft mc = Minecraft.getInstance();
        if (e.isCopy()) { mc.keyboardHandler.setClipboard(text.toString()); return true; }
        if (e.isSelectAll()) { selAll = text.length() > 0; return true; }
        if (sending) return true;
        if (e.isPaste()) { insert(mc.keyboardHandler.getClipboard()); return true; }
        if (e.isCut()) {
            mc.keyboardHandler.setClipboard(text.toString());
            text.setLength(0);
            edited();
            return true;
        }
        if (k == GLFW.GLFW_KEY_BACKSPACE || k == GLFW.GLFW_KEY_DELETE) {
            if (selAll) { text.setLength(0); edited(); return true; }
            if (text.length() == 0) return true;
            // Ctrl+Backspace removes trailing separators and then the word before them: "Steve,
            // Alex " becomes "Steve, ".
            if (e.hasControlDown()) {
                int i = text.length();
                while (i > 0 && isSep(text.charAt(i - 1))) i--;
                while (i > 0 && !isSep(text.charAt(i - 1))) i--;
                text.setLength(i);
            } else {
                // Removes the last code point, so a surrogate pair is deleted whole. Backspace and
                // Delete both act at the end of the text.
                text.setLength(text.offsetByCodePoints(text.length(), -1));
            }
            edited();
            return true;
        }
        // Plain Enter inserts a line break; every path returns true so the key is consumed.
        if (enter) insert("\n");
        return true;
    }

    /**
     * Accepts only chat-allowed characters, and none while sending.
     */
    static boolean chr(CharacterEvent e) {
        if (!sending && e.isAllowedChatCharacter()) insert(e.codepointAsString());
        return true;
    }

    private static boolean isSep(char c) {
        return Character.isWhitespace(c) || c == ',' || c == ';';
    }

    /**
     * Normalises CR and CRLF to LF and tabs to spaces, and replaces the text if select-all is
     * active. Input past MAX_TEXT is dropped: with 11990 characters present, a 50-character paste
     * keeps 10.
     */
    private static void insert(String s) {
        if (s == null || s.isEmpty()) return;
        s = s.replace("\r\n", "\n").replace('\r', '\n').replace('\t', ' ');
        if (selAll) text.setLength(0);
        int room = MAX_TEXT - text.length();
        if (room <= 0) return;
        text.append(s.length() > room ? s.substring(0, room) : s);
        edited();
    }
}
