package com.fenrelix.client;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

/**
 * Who SENT a message: the packet sender when it is known, otherwise the
 * earliest online player name found in the plain text.
 */
public final class ChatSender {
    private ChatSender() {
    }

    /** Sender: profile id + name. */
    public record Who(UUID id, String name) {
    }

    // Sender carried by the PACKET of the current message: set by begin()
    // and cleared by end(); of() prefers it to any guess.
    private static UUID packetId;
    private static String packetName;

    public static void begin(UUID id, String name) {
        packetId = id;
        packetName = name;
    }

    public static void end() {
        packetId = null;
        packetName = null;
    }

    private static final Pattern SEP = Pattern.compile("");

    /**
     * Sender by PACKET or by MATCHING the plain text against the online
     * players; null if none.
     */
    public static Who of(String plain) {
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (conn == null) return null;
        // 0) The message's OWN sender, captured from the packet. The name
        // comes from the player list if the player is still there, else from
        // the packet.
        if (packetId != null) {
            PlayerInfo pi = conn.getPlayerInfo(packetId);
            return new Who(packetId, pi != null ? pi.getProfile().name() : packetName);
        }
        if (packetName != null) {
            PlayerInfo pi = conn.getPlayerInfoIgnoreCase(packetName);
            if (pi != null) return new Who(pi.getProfile().id(), pi.getProfile().name());
        }
        if (plain == null || plain.isEmpty()) return null;

        // 1) Player list: look for online names in the folded text; the
        // earliest valid match wins.
        String folded = fold(plain).toLowerCase(Locale.ROOT).replaceAll("", "  ");
        Who best = null;
        int bestAt = Integer.MAX_VALUE;
        for (PlayerInfo pi : conn.getOnlinePlayers()) {
            String n = pi.getProfile().name();
            if (n == null || n.length() < 2) continue;
            String ln = n.toLowerCase(Locale.ROOT);
            // Try every occurrence, not just the first one.
            int from = 0;
            while (true) {
                int at = folded.indexOf(ln, from);
                if (at < 0 || at > 80) break; // not near the start: not this player
                // The name must not be glued to a letter, digit or "_" on
                // either side.
                boolean edgeL = at == 0 || !Character.isLetterOrDigit(folded.charAt(at - 1))
                        && folded.charAt(at - 1) != '_';
                int end = at + ln.length();
                boolean edgeR = end >= folded.length() || !Character.isLetterOrDigit(folded.charAt(end))
                        && folded.charAt(end) != '_';
                if (edgeL && edgeR && (folded.startsWith("", Math.max(0, at - 1))
                        || SEP.matcher(folded.substring(end)).find())) {
                    if (at < bestAt) {
                        bestAt = at;
                        best = new Who(pi.getProfile().id(), n);
                    }
                    break; // earliest valid occurrence found
                }
                from = at + 1; // try further along
            }
        }
        return best;
    }

    /**
     * Replaces each char found in the lookup string with the plain letter
     * at the same index; one char in gives one char out, so the indices
     * stay aligned with the original text.
     */
    static String fold(String t) {
        StringBuilder sb = new StringBuilder(t.length());
        for (char ch : t.toCharArray()) {
            int i = "".indexOf(ch);
            sb.append(i >= 0 ? "abcdefghijklmnopqrstuvwyz".charAt(i) : ch);
        }
        return sb.toString();
    }
}
