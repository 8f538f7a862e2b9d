package com.fenrelix.client;

import com.fenrelix.client.mixin.ChatComponentAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** Collapses duplicate chat messages: a repeated message bumps a "×N" counter on the row of
 * the earlier one instead of adding a new row. Config lives on the "stackdupes" module. */
public final class StackDupes {
    private StackDupes() {}

    /** compare-last choice index -> how many recent messages to search for a match */
    private static final int[] COMPARE = {1, 5, 10, 25};
    /** newest-first ring of recent messages; searched, not just the immediate previous */
    private static final int RING_MAX = 25;
    /** a recorded message. key = the text compared (colour codes stripped). base = the original
     * message WITHOUT counter, the counter is appended to it on every bump. */
    static final class Entry { GuiMessage gm; Component base; String key; ChatWindows.Msg msg; int count = 1; ChatSender.Who who; }
    /**
     * Newest first: index 0 is the latest recorded or bumped message, and the list holds at most
     * RING_MAX entries.
     */
    private static final List<Entry> RING = new ArrayList<>();
    private static Modules.Module mod;

    /**
     * Cached after the first lookup that returns a module. A null lookup is not cached and is
     * retried on the next call.
     */
    static Modules.Module module() { return mod == null ? mod = Modules.byId("stackdupes") : mod; }

    /** the text being compared, without formatting codes and trailing whitespace */
    static String key(String plain) { return plain.replaceAll("§.", "").stripTrailing(); }

    /** the gray " ×N" counter suffix */
    static Component counter(int n) {
        return Component.literal(" ×" + n).withStyle(ChatFormatting.GRAY);
    }

    /** clears the history */
    public static void reset() { RING.clear(); }

    /** Looks through the last entries for a recent, identical message. null = start a new row. */
    static Entry find(ChatComponent chat, String key, ChatSender.Who who) {
        Modules.Module m = module();
        if (!m.active() || key.isBlank()) return null;
        // own messages only stack with the "own" flag
        Minecraft mc = Minecraft.getInstance();
        if (!m.flag("own") && who != null && mc.player != null
                && who.name() != null && who.name().equalsIgnoreCase(mc.player.getName().getString())) return null;
        // The choice is clamped into the table, so a choice of 7 uses 25 and a negative one uses
        // 1. The search is further limited by how many entries are recorded.
        int n = COMPARE[Math.max(0, Math.min(COMPARE.length - 1, m.choice("Compare last")))];
        List<GuiMessage> all = ((ChatComponentAccessor) chat).noway$all();
        for (int i = 0; i < Math.min(n, RING.size()); i++) {
            Entry e = RING.get(i);
            if (!e.key.equals(key)) continue;
            // the matched row is no longer in the chat history: forget it and start a new row
            if (!containsSame(all, e.gm)) { RING.remove(i); return null; }
            return e;
        }
        return null;
    }

    /**
     * Matches by identity. A different but equal message object does not count as the same row.
     */
    private static boolean containsSame(List<GuiMessage> l, GuiMessage gm) {
        // only the newest 200 messages are searched
        int n = Math.min(l.size(), 200);
        for (int i = 0; i < n; i++) if (l.get(i) == gm) return true;
        return false;
    }

    /**
     * Identity search. List.indexOf would use equals and could hit an equal but different message.
     */
    private static int indexOfSame(List<?> l, Object o) {
        for (int i = 0; i < l.size(); i++) if (l.get(i) == o) return i;
        return -1;
    }

    /** remembers a freshly added message for later dupe matching */
    static void record(GuiMessage gm, Component base, String key, ChatSender.Who who,
                       ChatWindows.Msg msg, int count) {
        // module off = the ring is emptied instead of filled
        if (!module().active()) { RING.clear(); return; }
        Entry e = new Entry();
        e.gm = gm; e.base = base; e.key = key; e.who = who; e.msg = msg; e.count = count;
        // Inserted at the front to match the newest-first scan in find.
        RING.add(0, e);
        while (RING.size() > RING_MAX) RING.removeLast();
    }

    /** the module's "bottom" flag */
    static boolean bottom() { return module().flag("bottom"); }

    /** bumps the duplicate counter on the row of an earlier message, replacing its chat lines in place */
    static void bumpInPlace(ChatComponent chat, Entry e, String plain) {
        Minecraft mc = Minecraft.getInstance();
        ChatComponentAccessor acc = (ChatComponentAccessor) chat;
        // Incremented before the text is built, so the second occurrence shows " ×2".
        e.count++;
        // Built from a copy of base, so counters never pile up as " ×2 ×3".
        Component shown = ChatHeads.decorate(e.base.copy().append(counter(e.count)), plain, e.who);
        GuiMessage old = e.gm;
        // Takes the current gui tick so the row counts as new for fading. The old signature,
        // source and tag are kept.
        GuiMessage nu = new GuiMessage(mc.gui.getGuiTicks(), shown, old.signature(), old.source(), old.tag());
        List<GuiMessage> all = acc.noway$all();
        int ai = indexOfSame(all, old);
        if (ai >= 0) all.set(ai, nu);
        List<GuiMessage.Line> lines = acc.noway$trimmed();
        int first = -1, cnt = 0;
        // A message's trimmed lines are contiguous, so the scan stops at the first non-matching
        // line after the run.
        for (int i = 0; i < lines.size(); i++) {
            if (McCompat.parent(lines.get(i)) == old) { if (first < 0) first = i; cnt++; }
            else if (first >= 0) break;
        }
        if (first >= 0) {
            // Width in unscaled chat units, floored. For example, width 320 at scale 0.5 gives
            // 640.
            int w = Mth.floor(acc.noway$width() / acc.noway$scale());
            List<FormattedCharSequence> seq = nu.splitLines(mc.font, w);
            int n = seq.size();
            // Removing at the same index each time drops the whole run, because later lines shift
            // down.
            for (int k = 0; k < cnt; k++) lines.remove(first);
            List<GuiMessage.Line> add = new ArrayList<>(n);
            // Trimmed lines are stored bottom line first, so split lines are added in reverse.
            // With lines a,b,c the order is c,b,a, and the flag is set only on c.
            for (int j = 0; j < n; j++) add.add(McCompat.line(nu, seq.get(n - 1 - j), j == 0));
            lines.addAll(first, add);
        }
        // Must point to the new message; find and removeOld look the row up by identity.
        e.gm = nu;
        // the chat window copy is replaced in place, or appended if it is gone
        ChatWindows.Msg om = e.msg;
        // Without an earlier window copy, sender and sender name are null.
        ChatWindows.Msg nm = new ChatWindows.Msg(shown, plain, System.currentTimeMillis(),
            om == null ? null : om.sender(), om == null ? null : om.senderName(), e.base, e.count);
        int mi = om == null ? -1 : indexOfSame(ChatWindows.MSGS, om);
        if (mi >= 0) ChatWindows.MSGS.set(mi, nm); else ChatWindows.MSGS.add(nm);
        e.msg = nm;
        Features.chat(plain);
        // the bumped entry is the newest now, move it to the front
        RING.remove(e); RING.add(0, e);
    }

    /** removes an older duplicate message's row from the chat and the chat windows */
    static void removeOld(ChatComponent chat, Entry e) {
        ChatComponentAccessor acc = (ChatComponentAccessor) chat;
        List<GuiMessage> all = acc.noway$all();
        int ai = indexOfSame(all, e.gm);
        if (ai >= 0) all.remove(ai);
        // Drops every trimmed line of the message, however many it wrapped into.
        acc.noway$trimmed().removeIf(l -> McCompat.parent(l) == e.gm);
        if (e.msg != null) {
            int mi = indexOfSame(ChatWindows.MSGS, e.msg);
            if (mi >= 0) ChatWindows.MSGS.remove(mi);
        }
        RING.remove(e);
    }

    /** dev console: the newest stack */
    static String devInfo() { return RING.isEmpty() ? "-" : (RING.get(0).key + " x" + RING.get(0).count); }
}
