/*
 * Builds in-memory per-player profiles from chat lines, nearby combat, the detected server mode
 * and tab-list or scoreboard tags, then turns them into display rows. record is fed chat text and
 * tallies rude, kind, shouting and language hits. tick runs each client tick: every 40th call it
 * re-detects the mode and learns tags from the tab list, and on every call it updates players
 * within 48 blocks for mode history, hits taken and swings. rows reads one Info and formats it,
 * with tag falling back to remembered rank and clan. All state lives in one 300-entry
 * access-ordered map that clear empties.
 */
package com.fenrelix.client;

import com.fenrelix.client.mixin.TabHeaderAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Per-player chat intelligence from what the client already sees: what they say
 * (temper, language), where they do it (server mode), when they fight,
 * what rank and clan they wear. Kept in memory only.
 */
final class ChatIntel {
    private ChatIntel() {}

    /**
     * Raw tallies only; tone and lang turn them into labels by comparing ratios between counters,
     * never against time.
     */
    static final class Info {
        /**
         * tick removes and re-adds a mode on each change, so the last element is always the most
         * recent mode.
         */
        final Set<String> seenIn = new LinkedHashSet<>();          // server modes, in order
        /**
         * de and en count word hits, not lines, so one long line can add several.
         */
        int total, rude, kind, shout, de, en;
        String lastMode;
        String rank = "", clan = "";                               // remembered while in tab
        int swings, taken;                                         // against us
        long lastFight;
        /**
         * Values from the previous tick, kept so tick can detect rising hurtTime and restarting
         * swings.
         */
        int prevHurt, prevSwing;
    }

    private static final int MAX_PLAYERS = 300;                    // LRU, not a memory hole
    /**
     * Access order is true, so get and computeIfAbsent both refresh an entry, and the least
     * recently touched player is dropped once a 301st is added.
     */
    private static final Map<UUID, Info> MAP = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Info> e) {
            return size() > MAX_PLAYERS;
        }
    };

    /**
     * Never creates an entry, unlike of; rows uses it so merely viewing a player records nothing.
     */
    static Info get(UUID id) { return MAP.get(id); }
    private static Info of(UUID id) { return MAP.computeIfAbsent(id, k -> new Info()); }

    // ---- language analysis (pragmatic, not perfect) ----

    private static final Pattern RUDE = Pattern.compile(
            "\\b(hurensohn\\w*|hs|wichser|wixxer|fick\\w*|fotze|missgeburt|spast\\w*|behindert\\w*"
            + "|opfer|bastard|schlampe|nutte|huso|hundesohn|arschloch|arsch|penner|lappen"
            + "|kys|kill yourself|fuck\\w*|shit|bitch\\w*|retard\\w*|stfu|cunt|dumbass|idiot\\w*|trash"
            + "|l2p|ez|noob|n[i1]gg\\w*)\\b");
    private static final Pattern KIND = Pattern.compile(
            "(\\b(danke|dankesch\u00f6n|bitte|gg|wp|thx|thanks|thank you|ty|sorry|sry|lg|nice|gl|hf|"
            + "glhf|willkommen|welcome|gerne|np)\\b|:\\)|:d\\b|<3|\u2764)");
    private static final Set<String> DE = Set.of("ich", "du", "der", "die", "das", "und", "nicht",
            "ist", "ja", "nein", "bin", "hast", "wie", "wer", "mit", "auf", "ein", "eine", "mal",
            "kann", "haben", "bitte", "danke", "digga", "alter", "warum", "wo", "jetzt", "auch",
            "noch", "schon", "gibt", "mir", "mich", "dich", "wir", "ihr", "hab", "habe", "geht",
            "gut", "kein", "keine", "oder", "aber", "weil", "doch", "hier", "komm", "los", "was");
    private static final Set<String> EN = Set.of("i", "you", "the", "and", "is", "not", "yes", "am",
            "have", "what", "how", "who", "with", "on", "can", "please", "thanks", "bro", "why",
            "where", "now", "also", "still", "already", "it", "my", "me", "are", "do", "dont",
            "this", "that", "we", "they", "lets", "come", "give", "want");

    /** Record one chat line from a player (any origin the server sends us). */
    static void record(UUID id, String text) {
        if (id == null || text == null) return;
        // Removes § formatting codes (the sign plus the next character) so colour codes add no
        // letters or words.
        text = text.replaceAll("\u00a7.", "").trim();
        if (text.isEmpty()) return;
        Info in = of(id);
        in.total++;
        // The patterns and word lists run on the folded text; the shout check below uses the
        // unfolded text because it needs case.
        String f = ChatExtras.fold(text);
        if (RUDE.matcher(f).find()) in.rude++;
        if (KIND.matcher(f).find()) in.kind++;
        int up = 0, letters = 0;
        for (char c : text.toCharArray()) if (Character.isLetter(c)) {
            letters++;
            if (Character.isUpperCase(c)) up++;
        }
        // Needs at least 6 letters and 70% uppercase, so "JOIN MAL ALLE" (11 letters, all upper)
        // counts, while "GG" is too short.
        if (letters >= 6 && up >= letters * 0.7) in.shout++;
        // Splits on anything outside a–z and äöüß; a word is checked against DE first and only
        // then EN.
        for (String w : f.split("[^a-z\u00e4\u00f6\u00fc\u00df]+")) {
            if (DE.contains(w)) in.de++;
            else if (EN.contains(w)) in.en++;
        }
        // A line containing any umlaut or ß earns one extra German hit, however many words it has.
        if (f.matches(".*[\u00e4\u00f6\u00fc\u00df].*")) in.de++;
    }

    // ---- where + when (ticked every ~2s, cheap) ----

    private static final String[] MODES = {
            "bedwars", "skywars", "survival", "permdeath", "lobby", "citybuild", "freebuild",
            "skyblock", "kitpvp", "pvp", "ffa", "creative", "prison", "oneblock", "farmwelt",
            "build", "event", "hub"};
    private static String mode = "";
    private static int modeTick;

    static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null) return;
        // modeTick starts at 0, so detection runs on the very first tick and then every 40 ticks
        // after it.
        if (++modeTick % 40 == 1) { // ~2s: scoreboard/header lookups aren't free
            mode = mode(mc);
            learn(mc);
        }
        long now = System.currentTimeMillis();
        for (Player p : mc.level.players()) {
            // Compares squared distances; the local player and anyone beyond 48 blocks are never
            // updated.
            if (p == mc.player || p.distanceToSqr(mc.player) > 48.0 * 48.0) continue;
            Info in = of(p.getUUID());
            // Only a change of mode for this player reorders seenIn, so staying in one mode costs
            // nothing.
            if (!mode.isEmpty() && !mode.equals(in.lastMode)) {
                in.seenIn.remove(mode); // re-position as most recent
                in.seenIn.add(mode);
                in.lastMode = mode;
            }
            // hurtTime jumps up on damage and then counts down, so any rise over last tick's value
            // counts as one hit taken.
            if (p.hurtTime > in.prevHurt) {
                in.taken++;
                in.lastFight = now;
            }
            in.prevHurt = p.hurtTime;
            // A swing counts when swingTime restarts lower than last tick, or starts fresh from
            // idle at 0 or 1, and only if near finds someone in front.
            if (((p.swinging && p.swingTime < in.prevSwing) || (p.swinging && in.prevSwing == 0 && p.swingTime <= 1))
                    && near(mc, p)) {
                in.swings++;
                in.lastFight = now;
            }
            // Storing 0 while idle is what lets the fresh-swing case fire on the next swing.
            in.prevSwing = p.swinging ? p.swingTime : 0;
        }
    }

    /**
     * True when any other non-spectator player's mid-body lies within 4.5 blocks of p's eyes and
     * inside a cone where the dot product exceeds 0.6 (about 53 degrees off the look direction).
     */
    private static boolean near(Minecraft mc, Player p) {
        Vec3 look = p.getViewVector(1);
        for (Player o : mc.level.players()) {
            if (o == p || o.isSpectator()) continue;
            Vec3 to = o.position().add(0, o.getBbHeight() / 2, 0).subtract(p.getEyePosition());
            if (to.lengthSqr() < 4.5 * 4.5 && to.normalize().dot(look) > 0.6) return true;
        }
        return false;
    }

    /**
     * Tries the tab header first, then the sidebar, and returns the first MODES entry contained in
     * the text, so array order decides: "citybuild" is tried before "build".
     */
    private static String mode(Minecraft mc) {
        try {
            Component head = ((TabHeaderAccessor) mc.gui.getTabList()).noway$header();
            if (head != null) {
                String f = ChatExtras.fold(head.getString());
                for (String m : MODES) if (f.contains(m)) return m;
            }
            Scoreboard sb = mc.level.getScoreboard();
            Objective obj = sb.getDisplayObjective(DisplaySlot.SIDEBAR);
            if (obj != null) {
                // Joins the title and every entry with its team prefix and suffix, so a mode name
                // split across decorations still matches.
                StringBuilder all = new StringBuilder(obj.getDisplayName().getString()).append(' ');
                for (var e : sb.listPlayerScores(obj)) {
                    PlayerTeam team = sb.getPlayersTeam(e.owner());
                    all.append(team == null ? e.owner()
                            : team.getPlayerPrefix().getString() + e.owner() + team.getPlayerSuffix().getString())
                            .append(' ');
                }
                String f = ChatExtras.fold(all.toString());
                for (String m : MODES) if (f.contains(m)) return m;
            }
            // Falls back to the dimension path, e.g. "the_end" becomes "end"; any exception yields
            // "", which tick treats as no mode.
            return mc.level.dimension().identifier().getPath().replace("the_", "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    // ---- holo rows ----

    static List<Holo.Row> rows(Minecraft mc, Player p) {
        List<Holo.Row> r = new ArrayList<>();
        Info in = get(p.getUUID());
        long now = System.currentTimeMillis();
        // The tone row is always present, even for players with no Info.
        r.add(new Holo.Row("tone", in == null || in.total == 0 ? "no chat seen" : tone(in)));
        if (in != null && in.total > 0) r.add(new Holo.Row("language", lang(in)));
        if (in != null && (in.swings + in.taken) > 0)
            r.add(new Holo.Row("pvp", (now - in.lastFight < 8000 ? "fighting" : "calm")
                    + "  \u00b7  " + in.swings + " hits, " + in.taken + " taken"));
        if (in != null && !in.seenIn.isEmpty()) {
            List<String> s = new ArrayList<>(in.seenIn);
            // Shows the last three modes, most recent at the end: [lobby, bedwars, survival, pvp]
            // gives "bedwars, survival, pvp".
            r.add(new Holo.Row("seen in", String.join(", ", s.subList(Math.max(0, s.size() - 3), s.size()))));
        }
        // tag can create or update this player's Info, which is why in is looked up again right
        // after.
        String[] tag = tag(mc, p);
        in = get(p.getUUID());
        if (in != null) {
            // fall back to the remembered tag when the current tab entry shows none
            if (tag[0].isEmpty()) tag[0] = in.rank;
            if (tag[1].isEmpty()) tag[1] = in.clan;
        }
        if (!tag[0].isEmpty()) r.add(new Holo.Row("rank", tag[0]));
        // The clan row is always shown, with a placeholder when nothing is known.
        r.add(new Holo.Row("clan", tag[1].isEmpty() ? "none seen" : tag[1]));
        return r;
    }

    static String tone(Info in) {
        // Example: 5 lines with 1 insult is not toxic (3 < 5) but is rough; 10 lines with 4
        // shouted and no insults gives 20 ≥ 20, so "rough · shouting".
        if (in.total < 3) return "too little chat";
        if ((in.rude >= 3 || in.rude * 3 >= in.total))
            return "toxic  \u00b7  " + in.rude + " insult" + (in.rude == 1 ? "" : "s");
        if (in.rude > 0 || in.shout * 5 >= in.total * 2)
            return "rough" + (in.rude > 0 ? "  \u00b7  " + in.rude + " insult" + (in.rude == 1 ? "" : "s")
                    : "  \u00b7  shouting");
        return in.kind >= 2 ? "friendly" : "neutral";
    }

    static String lang(Info in) {
        // Needs two word hits; de 4 with en 2 gives DE, while de 3 with en 2 is mixed.
        if (in.de + in.en < 2) return "\u2014";
        if (in.de >= in.en * 2) return "DE";
        if (in.en >= in.de * 2) return "EN";
        return "DE / EN";
    }

    // ---- rank / clan (from tab list and scoreboard decorations) ----

    private static final Pattern BRACKET = Pattern.compile("\\[([^\\[\\]]{1,20})]");

    /** Remember every visible tab entry's tag, so a player who later drops
     *  out of the tab list keeps their last known rank/clan. */
    private static void learn(Minecraft mc) {
        // Runs from tick on the 40-tick cadence; it covers everyone in the tab list, not just
        // players in render range.
        var conn = mc.getConnection();
        if (conn == null) return;
        for (var info : conn.getOnlinePlayers()) {
            Component dn = info.getTabListDisplayName();
            if (dn == null) continue;
            String[] t = parse(dn.getString(), info.getProfile().name());
            // Skips names without the bar or with no tag, so blanks never overwrite a remembered
            // rank or clan.
            if (t == null || (t[0].isEmpty() && t[1].isEmpty())) continue;
            Info in = of(info.getProfile().id());
            if (!t[0].isEmpty()) in.rank = t[0];
            if (!t[1].isEmpty()) in.clan = t[1];
        }
    }

    /** @return {rank, clan}; either may be empty. */
    private static String[] tag(Minecraft mc, Player p) {
        // Sources in order: the tab display name, then the below-name score format for a clan,
        // then team prefix and suffix; a value found earlier is never replaced by a later source.
        String rank = "", clan = "";
        try {
            var info = mc.getConnection() == null ? null
                    : mc.getConnection().getPlayerInfo(p.getUUID());
            Component dn = info == null ? null : info.getTabListDisplayName();
            String[] t = dn == null ? null : parse(dn.getString(), p.getScoreboardName());
            if (t != null) { rank = t[0]; clan = t[1]; }
            // below-name objective (number format may hold a clan)
            Scoreboard sb = mc.level.getScoreboard();
            // The below-name score is only consulted when the tab name gave no clan.
            if (clan.isEmpty()) {
                Objective obj = sb.getDisplayObjective(DisplaySlot.BELOW_NAME);
                var score = obj == null ? null : sb.getPlayerScoreInfo(p, obj);
                if (score != null && score.numberFormat() != null) {
                    clan = bracket(score.formatValue(score.numberFormat()).getString());
                }
            }
            // scoreboard team prefix/suffix
            if (t == null) {
                // Team decorations are used only when the tab name had no bar at all.
                PlayerTeam team = sb.getPlayersTeam(p.getScoreboardName());
                if (team != null) {
                    if (rank.isEmpty()) rank = clean(team.getPlayerPrefix().getString());
                    if (clan.isEmpty()) clan = clean(team.getPlayerSuffix().getString());
                }
            }
        } catch (Throwable ignored) {
        }
        // Non-empty findings are stored so rows can fall back to them once the player leaves the
        // tab list.
        if (!rank.isEmpty() || !clan.isEmpty()) {
            Info in = of(p.getUUID());
            if (!rank.isEmpty()) in.rank = rank;
            if (!clan.isEmpty()) in.clan = clan;
        }
        return new String[]{rank, clan};
    }

    /** "rank ▏ name [clan]" → [rank, clan]; null without the bar. */
    static String[] parse(String s, String name) {
        // Rank is everything left of the bar. The clan is the first usable bracket after the
        // player's name, or anywhere right of the bar if the name is absent.
        if (s == null) return null;
        s = s.replaceAll("\u00a7.", "");
        int bar = s.indexOf('\u258f');
        if (bar < 0) return null;
        String right = s.substring(bar + 1);
        int at = name == null ? -1 : right.toLowerCase(Locale.ROOT)
                .indexOf(name.toLowerCase(Locale.ROOT));
        // Example: "rank ▏ name [ABC]" with name "name" searches " [ABC]" and yields clan "ABC".
        String after = at < 0 ? right : right.substring(at + name.length());
        return new String[]{clean(s.substring(0, bar)), bracket(after)};
    }

    private static String bracket(String s) {
        Matcher m = BRACKET.matcher(s.replaceAll("\u00a7.", ""));
        // Skips empty and "n/a" brackets, so "[n/a] [XY]" gives "XY".
        while (m.find()) {
            String c = clean(m.group(1));
            if (!c.isEmpty() && !c.equalsIgnoreCase("n/a")) return c;
        }
        return "";
    }

    private static String clean(String s) {
        // Replaces brackets, parentheses, pipes, bullets, middle dots and guillemets with spaces,
        // then collapses the spaces.
        s = s.replaceAll("\u00a7.", "").replaceAll("[\\[\\]()|\u2022\u00b7\u00bb\u00ab]", " ")
                .replaceAll("\\s+", " ").trim();
        // Anything over 24 characters becomes 23 characters plus an ellipsis, 24 in total.
        return s.length() > 24 ? s.substring(0, 23) + "\u2026" : s;
    }

    /** Dev panel fake player. */
    static void dev(UUID id) {
        // Goes through record so the fake player's counters follow the same rules as real chat.
        String[] demo = {"hey wer kommt mit bedwars?", "danke für die hilfe :)",
                "JOIN MAL ALLE", "gg", "ey du bist so ein noob"};
        for (String s : demo) record(id, s);
        Info in = of(id);
        in.swings = 7;
        in.taken = 3;
        in.lastFight = System.currentTimeMillis();
        in.seenIn.add("lobby");
        in.seenIn.add("bedwars");
        String me = Minecraft.getInstance().getUser().getName();
        // The text contains the bar, so parse does not return null here.
        String[] t = parse("\ua731\u1d18\u026a\u1d07\u029f\u1d07\u0280  \u258f \u2604 " + me + " [NWY] \u2694", me);
        in.rank = t[0];
        in.clan = t[1];
    }

    static void clear() {
        MAP.clear();
    }

    static Map<UUID, Info> debug() {
        // A shallow copy: iterating it leaves the live map's access order untouched, but the Info
        // objects are shared.
        return new HashMap<>(MAP);
    }
}
