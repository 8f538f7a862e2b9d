/*
 * Keeps a lowercase list of ignored player names, stored as JSON in the Fabric config directory,
 * and decides for each chat message whether it is hidden or gets a mention ping. ignored and
 * mention both use the sender from Features.currentSender when one is known, and otherwise search
 * a folded copy of the text for whole words. mention adds a rate-limited sound and prefixes the
 * configured marker that ChatCopy later strips. The two module factories build the settings
 * entries; the ignore entry opens a list editor that saves through save.
 */
package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Ignore list and a name ping for the chat. */
public final class ChatExtras {
    private ChatExtras() {}

    public static final java.util.List<String> IGNORED = new java.util.ArrayList<>();

    private static final java.nio.file.Path FILE = net.fabricmc.loader.api.FabricLoader
            .getInstance().getConfigDir().resolve("noway-ignore.json");
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

    static {
        // Runs once when the class loads. A missing file leaves the list empty, an unreadable or
        // malformed file is silently ignored, and a null JSON result adds nothing.
        try {
            if (java.nio.file.Files.exists(FILE)) {
                java.util.List<String> l = GSON.fromJson(java.nio.file.Files.readString(FILE),
                        new com.google.gson.reflect.TypeToken<java.util.List<String>>() {}.getType());
                if (l != null) IGNORED.addAll(l);
            }
        } catch (Exception ignored) {}
    }

    public static void addIgnore(String name) {
        // Names are stored lowercase with the ROOT locale, so the lowercase comparisons in ignored
        // match regardless of case; a duplicate is not added, and the file is only written when
        // the list changed.
        String n = name.toLowerCase(java.util.Locale.ROOT);
        if (!IGNORED.contains(n)) {
            IGNORED.add(n);
            save();
        }
    }

    public static void save() {
        // A failed write is dropped silently; the list in memory stays as it is.
        try { java.nio.file.Files.writeString(FILE, GSON.toJson(IGNORED)); } catch (Exception ignored) {}
    }

    public static Modules.Module mentionModule() {
        return new Modules.Module("mention", "Mention Ping",
                "Your name in the chat: a sound and a marker in front of the line", true)
                .flag("sound", true);
    }

    public static Modules.Module ignoreModule() {
        Modules.Module m = new Modules.Module("ignore", "Ignore List",
                "Messages of the players on this list never show up (gear = the list)", true);
        m.custom = () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(new NameListScreen(mc.screen, "IGNORE LIST",
                    "Chat messages of these players are hidden for you.", IGNORED, ChatExtras::save));
        };
        return m;
    }

    /**
     * Lowercases every character, except those found in the lookup string, which are replaced by
     * the letter at the same index; the result has the same length as the input.
     */
    static String fold(String t) {
        StringBuilder b = new StringBuilder(t.length());
        for (char c : t.toCharArray()) {
            int i = "".indexOf(c);
            b.append(i >= 0 ? "abcdefghijklmnopqrstuvwyz".charAt(i) : Character.toLowerCase(c));
        }
        return b.toString();
    }

    /** True when name occurs in folded as a whole word (not inside letters, digits or '_'). */
    private static boolean word(String folded, String name) {
        // Example: for "ann" in "joanne, ann hi" the first hit at 2 follows 'o' and is rejected,
        // so the search resumes at 3; the next hit at 8 has a space on each side and is accepted.
        int from = 0;
        while (true) {
            int i = folded.indexOf(name, from);
            if (i < 0) return false;
            boolean l = i == 0 || (!Character.isLetterOrDigit(folded.charAt(i - 1))
                    && folded.charAt(i - 1) != '_');
            int e = i + name.length();
            boolean r = e >= folded.length() || (!Character.isLetterOrDigit(folded.charAt(e))
                    && folded.charAt(e) != '_');
            if (l && r) return true;
            from = i + 1;
        }
    }

    /** True when the message stems from an ignored player. */
    public static boolean ignored(Component c) {
        // Nothing is hidden when the list is empty or the ignore module is off.
        if (IGNORED.isEmpty() || !Modules.byId("ignore").active()) return false;
        // A known sender decides; otherwise look for a listed name near the start of the line.
        String sender = com.fenrelix.client.Features.currentSender();
        // When the sender is known, only its lowercase name decides, and the text is not searched.
        if (sender != null) return IGNORED.contains(sender.toLowerCase(java.util.Locale.ROOT));
        String head = fold(c.getString());
        // Only the first 60 folded characters are searched, so a listed name that appears later in
        // the message does not hide it.
        head = head.substring(0, Math.min(60, head.length()));
        for (String n : IGNORED) if (word(head, n)) return true;
        return false;
    }

    /**
     * Time of the last ping sound; it is shared across all messages to throttle the sound.
     */
    private static long lastPing;

    public static Component mention(Component c, String plain) {
        Minecraft mc = Minecraft.getInstance();
        Modules.Module m = Modules.byId("mention");
        if (!m.active() || mc.player == null) return c;
        String me = mc.player.getName().getString().toLowerCase(java.util.Locale.ROOT);
        // Your own messages do not ping you.
        String sender = com.fenrelix.client.Features.currentSender();
        if (sender != null && sender.equalsIgnoreCase(me)) return c;
        if (!word(fold(plain), me)) return c;
        long now = System.currentTimeMillis();
        // The sound plays at most once per 1500 ms: mentions at 0, 1000 and 1600 ms ping at 0 and
        // 1600 only.
        if (m.flag("sound") && now - lastPing > 1500) {
            lastPing = now;
            Alerts.ping(mc, 1.6f);
        }
        // The marker is added even when the sound is off or throttled; ChatCopy.markerLen strips
        // it again by building this same string.
        return Messages.format(
                Messages.TEXT.getOrDefault("mention", ""), null).append(c);
    }
}
