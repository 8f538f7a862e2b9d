package com.fenrelix.client;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.chat.GuiMessage;

/**
 * Smooth scrolling for the chat. When a message lands, the chat is pushed
 * up by the message's line count (capped at three lines) and eased back to
 * 0 with an ease-out cubic over the selected speed. New messages can also
 * fade in. Bursts of five or more messages within a second skip the
 * animation. Everything returns the neutral value while the module is off.
 */
public final class SmoothChat {
    private SmoothChat() {}

    private static final int[] SPEEDS = {120, 220, 380}; // ms to settle, per speed choice
    private static final int MAX_LINES = 3; // enter-animation ceiling (in line heights)
    private static float startOffset;     // push (in lines) at animation start, 0 = settled
    private static long last;             // animation start time
    // Arrival times in the last second; this is just the spam brake.
    private static final ArrayDeque<Long> ARRIVALS = new ArrayDeque<>();
    private static final Map<GuiMessage, Long> BORN
            = new IdentityHashMap<>();
    private static Modules.Module mod;

    static Modules.Module module() {
        if (mod == null) mod = Modules.byId("smoothchat");
        return mod;
    }

    public static boolean on() {
        return module().active();
    }

    private static int duration() {
        // An out-of-range speed choice falls back to the nearest of the three durations.
        return SPEEDS[Math.max(0, Math.min(2, module().choice("Speed")))];
    }

    /**
     * The input is clamped to 0..1. At t = 0.5, u = 0.5 and the result is 1 - 0.125 = 0.875, so
     * 87.5% of the glide is done at half the duration.
     */
    private static float ease(float t) {
        t = Math.max(0f, Math.min(1f, t));
        float u = 1f - t;
        return 1f - u * u * u; // ease-out cubic
    }

    // Five or more arrivals within one second count as spam.
    private static boolean spam(long now) {
        while (!ARRIVALS.isEmpty() && now - ARRIVALS.peekFirst() > 1000) ARRIVALS.pollFirst();
        // arrived() adds the current time before this check, so the fifth message within 1000 ms
        // counts as spam.
        return ARRIVALS.size() >= 5;
    }

    /** A fresh message landed. */
    public static void arrived(GuiMessage gm, int lines) {
        if (!on()) return;
        long now = System.currentTimeMillis();
        ARRIVALS.addLast(now);
        // Bursts are not animated.
        if (spam(now)) { startOffset = 0; BORN.clear(); return; }
        // The new lines add to the push still remaining, capped at MAX_LINES.
        startOffset = Math.min(MAX_LINES, offsetLines() + Math.max(1, lines));
        last = now;
        // The map is keyed by instance identity. Past 64 entries it is emptied at once, so any
        // fades still pending end abruptly.
        if (BORN.size() > 64) BORN.clear();
        BORN.put(gm, now);
    }

    /** Current upward push in line heights, animated to 0. */
    public static float offsetLines() {
        if (!on() || startOffset <= 0f) return 0f;
        float t = (float) (System.currentTimeMillis() - last) / (float) duration();
        // Once settled, the push is zeroed so later calls return at the first check.
        if (t >= 1f) { startOffset = 0f; return 0f; }
        return startOffset * (1f - ease(t));
    }

    /** Entry fade for a newly arrived message. */
    public static float alpha(GuiMessage gm) {
        if (BORN.isEmpty() || gm == null || !on()
                || !module().flag("fadein")) return 1f;
        Long b = BORN.get(gm);
        if (b == null) return 1f;
        float t = (float) (System.currentTimeMillis() - b) / (float) duration();
        if (t >= 1f) { BORN.remove(gm); return 1f; }
        // The 0.02 floor means a message never starts fully transparent, since ease(0) is 0.
        return Math.max(0.02f, ease(t));
    }

    /**
     * Per-chat-window glide. The push is the number of lines younger than
     * the animation duration (capped at MAX_LINES), eased out by the age of
     * the newest line. Returns 0 while the window is scrolled.
     */
    static float windowOffset(List<ChatWindows.Msg> owners, int skip) {
        if (!on() || owners.isEmpty()) return 0f;
        long now = System.currentTimeMillis();
        int d = duration();
        if (skip > 0 || owners.isEmpty()) return 0f; // scrolled away from bottom
        // The first entry is treated as the newest, and the loop below expects the list ordered
        // newest first.
        ChatWindows.Msg newest = owners.get(0);
        float age = (float) (now - newest.t()) / (float) d;
        // A negative age, from a timestamp ahead of the clock, also gets no glide.
        if (age >= 1f || age < 0f) return 0f;
        int lines = 0;
        for (int i = 0; i < owners.size() && lines < MAX_LINES; i++) {
            long added = owners.get(i).t();
            if (now - added >= d) break;
            lines++;
        }
        return Math.min(MAX_LINES, lines) * (1f - ease(age));
    }

    /** Entry fade for one rendered visual line inside a chat window. */
    static float windowAlpha(long age) {
        if (!on() || !module().flag("fadein")) return 1f;
        float t = (float) age / (float) duration();
        return t >= 1f ? 1f : Math.max(0.02f, ease(t));
    }

    /**
     * Eased slide of the chat input bar over 14px after it opens. Returns 0
     * when Smooth Chat or its input bar option is off, and while `openedAt`
     * is not set.
     */
    public static float inputOffset(long openedAt) {
        if (!on() || !module().flag("inputbar") || openedAt <= 0) return 0f;
        float t = (float) (System.currentTimeMillis() - openedAt) / (float) duration();
        if (t >= 1f) return 0f;
        // At half the duration the bar sits 14 * 0.125 = 1.75px below its resting place.
        return 14f * (1f - ease(t));
    }

    static void reset() {
        startOffset = 0f;
        BORN.clear();
        ARRIVALS.clear();
    }
}
