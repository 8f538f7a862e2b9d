package com.fenrelix.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.chat.GuiMessage;

/** Chat highlight rules: match a message, then colour/sound/hide it.
 *  Rules are kept in a JSON file in the config directory. */
public final class Highlights {
    private Highlights() {}

    /**
     * The match kinds a user can pick; "me" is left out because only the fixed rule uses it.
     */
    public static final String[] MATCHES = {"contains", "word", "starts", "regex", "player"};
    /** Colour-picker swatches (0xRRGGBB). */
    public static final int[] SWATCHES = {0xFFD54A, 0xFF8A3D, 0xFF5A5A, 0xFF6FD8, 0xA77BFF, 0x5AA9FF,
            0x4BE3C1, 0x7BE36B, 0xE6E6EA};

    public static final class Rule {
        /**
         * Base-36 text of System.nanoTime() at creation; when rules are read from the JSON file,
         * the stored id replaces it.
         */
        public String id = Long.toString(System.nanoTime(), 36);
        public String text = "";
        public String match = "contains";
        public int color = 0xFFD54A;
        public boolean colorOn = true;
        public String sound = "pling";
        public boolean soundOn = false;
        public boolean hide = false;
        public boolean on = true;
        /** Times this rule matched on {@link #hitsDay}. */
        public int hits;
        /** The local date (ISO, yyyy-MM-dd) {@link #hits} counts for. Empty = never matched. */
        public String hitsDay = "";

        /** The fixed "me" rule isn't typed: it matches your own name as a whole word. */
        public boolean fixed() { return "me".equals(match); }
        /** What a row calls the rule: its words, except a fixed rule, which has no words to show. */
        public String label() { return fixed() ? "My name" : text; }

        /**
         * The copy gets its transient state rebuilt by compile(). Its lastSound starts at 0, so
         * the copy's sound is not held back by the original's 2-second wait.
         */
        public Rule copy() {
            Rule r = new Rule();
            r.id = id; r.text = text; r.match = match; r.color = color; r.colorOn = colorOn;
            r.sound = sound; r.soundOn = soundOn; r.hide = hide; r.on = on; r.hits = hits;
            r.hitsDay = hitsDay;
            r.compile(); return r;
        }

        /**
         * Transient, so Gson neither writes nor reads these fields; load() and copy() rebuild re
         * and bad through compile().
         */
        transient Pattern re;
        transient boolean bad;
        transient long lastSound;

        /** Compiles the pattern of a regex rule (case-insensitive); an invalid pattern marks the rule bad. */
        public void compile() {
            // Reset first, so a rule switched away from regex drops its old pattern and its bad
            // mark.
            re = null; bad = false;
            if ("regex".equals(match)) {
                try { re = Pattern.compile(text, Pattern.CASE_INSENSITIVE); }
                catch (Exception e) { bad = true; }
            }
        }

        /** The dashboard counter: hits today only. */
        public int hitsToday() {
            return LocalDate.now().toString().equals(hitsDay) ? hits : 0;
        }

        /** plain = raw message text; folded = ChatExtras.fold(plain) (caller computes once per message);
         *  sender = who said it, or null; senderId = their UUID, or null, which only a "player" rule reads;
         *  me = lowercased local name. */
        public boolean test(String plain, String folded, String sender, UUID senderId, String me) {
            // Any exception in a rule counts as no match, so one failing rule never stops the pass
            // in check().
            try {
                switch (match) {
                    case "me":
                        return me != null && !me.isEmpty() && word(folded, me);
                    case "player": {
                        // the rule text may be a UUID or a name; either matches case-insensitively
                        if (text.isBlank()) return false;
                        String t = text.trim();
                        if (senderId != null && t.equalsIgnoreCase(senderId.toString())) return true;
                        return sender != null && sender.equalsIgnoreCase(t);
                    }
                    case "regex":
                        // Regex rules run on the raw text, not the folded one. An invalid pattern
                        // leaves re null, so it never matches.
                        return re != null && re.matcher(plain).find();
                    default: {
                        if (text.isBlank()) return false;
                        // The rule text is folded the same way as the message, so both sides
                        // compare alike.
                        String t = ChatExtras.fold(text.trim());
                        switch (match) {
                            case "word":
                                return word(folded, t);
                            case "starts":
                                // Try the whole line first, then what follows the sender's name.
                                return folded.startsWith(t)
                                        || (sender != null && stripSender(folded, sender).startsWith(t));
                            default:
                                // "contains" and any unknown match kind end up here.
                                return folded.contains(t);
                        }
                    }
                }
            } catch (Exception e) {
                return false;
            }
        }
    }

    /** The per-message decision. hide = drop it; color = tint 0xRRGGBB, -1 = none. */
    public record Result(boolean hide, int color) {}

    public static final List<Rule> RULES = new ArrayList<>();
    private static final java.nio.file.Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("noway-highlights.json");
    // pretty-printed so the file stays readable by hand
    private static final com.google.gson.Gson GSON =
            new com.google.gson.GsonBuilder().setPrettyPrinting().create();
    // keyed by the exact GuiMessage/Msg, so a re-render / scroll-up never re-tints
    // — weak → freed when the message is dropped, no leak
    private static final Map<GuiMessage, Integer> LINE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Same as LINE, for chat-window messages.
     */
    private static final Map<ChatWindows.Msg, Integer> WIN = Collections.synchronizedMap(new WeakHashMap<>());
    /** The result of the latest {@link #check}; cleared at the start of every check. */
    static Result pending;
    /**
     * Set when hit counts change; tick() turns it into a save.
     */
    private static boolean dirty;
    private static long lastSave;

    static {
        // Rules are read when the class is first used, so RULES is filled before any check.
        load();
    }

    /** Builds the Highlights module; its gear opens the rules screen. */
    public static Modules.Module module() {
        Modules.Module m = new Modules.Module("highlights", "Highlights",
                "Color, sound or hide chat messages that match your rules", true)
                .flag("own", false, "Check own messages").flag("sound", true, "Sounds");
        m.custom = () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(new HighlightRulesScreen(mc.screen));
        };
        return m;
    }

    public static void load() {
        // Cleared first, so a reload replaces the rules rather than appending to them.
        RULES.clear();
        boolean ok = false;
        try {
            if (Files.exists(FILE)) {
                List<Rule> l = GSON.fromJson(Files.readString(FILE), new TypeToken<List<Rule>>(){}.getType());
                if (l != null) {
                    // Null entries are skipped, and explicit nulls in the JSON fall back to the
                    // field defaults, so test() and playSound never see null.
                    for (Rule r : l) if (r != null) {
                        if (r.match == null) r.match = "contains";
                        if (r.text == null) r.text = "";
                        if (r.sound == null) r.sound = "pling";
                        r.compile(); RULES.add(r);
                    }
                    // ok marks a parsed file. The file is rewritten only then or when the fixed
                    // rule is added.
                    ok = true;
                }
            }
        } catch (Exception e) {
            // An unreadable file is kept as a backup copy instead of being lost.
            try { Files.copy(FILE, FILE.resolveSibling("noway-highlights.json.broken-" + System.currentTimeMillis()),
                    StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) {}
            // When the file is unreadable, the fixed rule added below makes save() overwrite it,
            // so the copy above is the only record of the old contents.
            org.slf4j.LoggerFactory.getLogger("Noway").warn(
                    "[Noway] noway-highlights.json unreadable, backup kept: {}", e.toString());
        }
        // the fixed "My name" rule: when it's missing it is added at the top, seeded with the
        // old mention settings from noway.json
        boolean hasMe = false;
        for (Rule r : RULES) if (r.fixed()) hasMe = true;
        if (!hasMe) {
            Rule me = new Rule();
            me.id = "me";
            me.match = "me";
            me.colorOn = true;
            me.soundOn = true;
            migrateMention(me);
            // Index 0 makes it the first rule, so its colour wins over later rules in check().
            RULES.add(0, me);
            ok = true;
        }
        // A fresh install also saves here, since the fixed rule was just added.
        if (ok) save();
    }

    /** Lifts the old mention's on/sound settings out of noway.json so the rule it
     *      becomes keeps them — read raw so an unexpected file is ignored, not thrown on. */
    private static void migrateMention(Rule me) {
        // A malformed value, such as a string where a boolean is expected, throws and is
        // swallowed. Settings read before the failure stay, and the rest keep load()'s defaults.
        try {
            java.nio.file.Path p = FabricLoader.getInstance().getConfigDir().resolve("noway.json");
            if (!Files.exists(p)) return; // fresh install: just the defaults above
            JsonObject root = GSON.fromJson(Files.readString(p), JsonObject.class);
            if (root == null || !root.has("mention")) return;
            JsonElement e = root.get("mention");
            if (e.isJsonPrimitive()) { me.on = e.getAsBoolean(); return; } // on-toggle only
            JsonObject j = e.getAsJsonObject();
            if (j.has("enabled")) me.on = j.get("enabled").getAsBoolean();
            if (j.has("flags") && j.getAsJsonObject("flags").has("sound"))
                me.soundOn = j.getAsJsonObject("flags").get("sound").getAsBoolean();
        } catch (Exception ignored) {}
    }

    public static void save() {
        try {
            // temp + atomic move: a crash mid-write can't truncate the real file
            java.nio.file.Path tmp = FILE.resolveSibling("noway-highlights.json.tmp");
            Files.writeString(tmp, GSON.toJson(RULES));
            // ATOMIC_MOVE can fail on file systems that can't rename atomically; the direct write
            // below then takes over.
            Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception atomicFailed) {
            // Failures here are dropped; the rules stay in memory.
            try { Files.writeString(FILE, GSON.toJson(RULES)); } catch (Exception ignored) {}
        }
    }

    /** The local player's name, lowercased; falls back to the account name without a player,
     *      and to "" on any failure. */
    private static String me() {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Locale.ROOT keeps the lowercasing independent of the system language.
            return (mc.player != null ? mc.player.getName().getString() : mc.getUser().getName()).toLowerCase(Locale.ROOT);
        } catch (Exception e) { return ""; }
    }

    /** Per-message match. Returns null when nothing matches or the module is off. */
    public static Result check(String plain, ChatSender.Who who) {
        // Cleared even on the early returns, so a caller never sees the previous message's result.
        pending = null;
        Modules.Module m = Modules.byId("highlights");
        // the fixed "me" rule is among RULES, so the one test pass below covers it too
        if (!m.active() || RULES.isEmpty()) return null;
        String me = me();
        // A null who falls back to Features.currentSender(), which may itself return null.
        String sender = who != null ? who.name() : Features.currentSender();
        // skip your own lines unless "Check own messages" is on
        if (!m.flag("own") && sender != null && sender.equalsIgnoreCase(me)) return null;
        String folded = ChatExtras.fold(plain);

        boolean hide = false, sounded = false; int color = -1;
        boolean changed = false;
        long now = System.currentTimeMillis(); String today = LocalDate.now().toString();
        for (Rule r : RULES) {
            if (!r.on || r.bad || !r.test(plain, folded, sender, who != null ? who.id() : null, me)) continue;
            if (!today.equals(r.hitsDay)) { r.hitsDay = today; r.hits = 0; } // a new day starts from zero
            r.hits++; changed = true; // tallied for every matched rule, colour on or not
            if (r.hide) hide = true;
            // The first colouring rule in list order wins. The mask drops any alpha, so a stored
            // colour can never equal the -1 "none" marker.
            if (r.colorOn && color == -1) color = r.color & 0xFFFFFF;
            // A message plays at most one sound, from the first eligible rule. Each rule waits
            // 2000 ms between its sounds, and the "Sounds" flag mutes them all.
            if (r.soundOn && !sounded && m.flag("sound") && now - r.lastSound >= 2000) {
                r.lastSound = now; sounded = true; ChatWindows.playSound(r.sound);
            }
        }
        if (changed) dirty = true; // persisted by tick(), not per message

        if (!hide && color == -1) return null; // matched-but-nothing-to-do (sound-only): leave the line plain
        // pending keeps this result for the caller until the next check.
        return pending = new Result(hide, color);
    }

    /** Saves changed hit counts at most every 30 seconds. */
    static void tick() {
        long n = System.currentTimeMillis();
        // dirty is cleared before saving, so a failed save is not retried until new hits arrive.
        // lastSave starts at 0, so the first dirty tick saves at once.
        if (dirty && n - lastSave > 30_000) { dirty = false; lastSave = n; save(); }
    }

    /** How many stored chat messages this rule matches right now. When {@code out} is given,
     *  the matches are also added there (newest first) while it holds fewer than {@code max}. */
    public static int previewCount(Rule r, List<ChatWindows.Msg> out, int max) {
        // Matches beyond max are still counted, so n can exceed out.size().
        int n = 0;
        String me = me();
        for (int i = ChatWindows.MSGS.size() - 1; i >= 0; i--) { // newest first
            ChatWindows.Msg msg = ChatWindows.MSGS.get(i);
            if (r.test(msg.plain(), ChatExtras.fold(msg.plain()), msg.senderName(), msg.sender(), me)) {
                n++;
                if (out != null && out.size() < max) out.add(msg);
            }
        }
        return n;
    }

    // Remember the highlight colour of a chat line / window message.
    static void markLine(GuiMessage gm, int color) { if (gm != null) LINE.put(gm, color); }
    static void markWin(ChatWindows.Msg m, int color) { if (m != null) WIN.put(m, color); }

    /** Background colour for a marked chat line, or 0. {@code alpha} is the line's fade;
     *  the colour's alpha is capped at 85. */
    public static int lineColor(GuiMessage gm, float alpha) {
        if (gm == null || LINE.isEmpty()) return 0;
        Integer c = LINE.get(gm);
        if (c == null) return 0;
        // A fade of 1.0 gives alpha 85, and 0.5 gives 43 (42.5 rounded). The clamp keeps any fade
        // outside 0..1 within a byte.
        int a = Math.max(0, Math.min(255, Math.round(85f * alpha)));
        return (a << 24) | (c & 0xFFFFFF);
    }

    /** As {@link #lineColor}, for a window message, with the fade taken as an int 0..255. */
    public static int winColor(ChatWindows.Msg m, int al) {
        if (m == null || WIN.isEmpty()) return 0;
        Integer c = WIN.get(m);
        // Integer maths: al 255 gives alpha 85, and al 128 gives 42.
        return c == null ? 0 : ((85 * al / 255) << 24) | (c & 0xFFFFFF);
    }

    // ---- word-boundary helpers ----
    private static boolean word(String folded, String w) {
        // from advances by one, so later and overlapping hits are still tried. For "ann" in
        // "joanne ann", the hit at 2 fails on the 'o' before it, and the one at 7 matches.
        int from = 0;
        while (true) {
            int i = folded.indexOf(w, from);
            if (i < 0) return false;
            // Letters, digits and underscore count as word characters, so "steve" does not match
            // inside "steve_2".
            boolean l = i == 0 || !(Character.isLetterOrDigit(folded.charAt(i-1)) || folded.charAt(i-1)=='_');
            int e = i + w.length();
            boolean r = e >= folded.length() || !(Character.isLetterOrDigit(folded.charAt(e)) || folded.charAt(e)=='_');
            if (l && r) return true;
            from = i + 1;
        }
    }
    /** For "starts with": the folded message after the sender's name and its separators. */
    private static String stripSender(String folded, String sender) {
        // Only the first occurrence counts. For "<steve> hi", the rest "> hi" loses its separators
        // and leaves "hi".
        int i = folded.indexOf(sender.toLowerCase(Locale.ROOT));
        if (i < 0) return folded;
        String rest = folded.substring(i + sender.length());
        // strip common sender separators + whitespace
        return rest.replaceFirst("^[>:»\\]\\s]+", "");
    }

    // ---- dev verbs ----
    /** Dev commands: add|hide|sound append a rule, clear|reload, new|page2|page2re open the wizard,
     *  anything else opens the rules screen. */
    static void dev(Minecraft mc, String[] args) {
        // No subcommand acts as "list", which falls to the default branch.
        String sub = args.length > 1 ? args[1] : "list";
        switch (sub) {
            case "add": {
                Rule r = new Rule();
                r.match = args.length > 2 ? args[2] : "contains";
                r.text = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : "test";
                // A "#RRGGBB" second word sets the colour instead of the match kind. For example,
                // "add #FF0000 gg" makes a red "contains" rule for "gg".
                if (args.length > 2 && args[2].startsWith("#")) { r.color = Integer.parseInt(args[2].substring(1), 16); r.match = "contains"; }
                r.compile(); RULES.add(r); save();
            } break;
            case "hide": { Rule r = new Rule(); r.text = args.length > 2 ? args[2] : "spam"; r.hide = true; r.colorOn = false; r.compile(); RULES.add(r); save(); } break;
            case "sound": { Rule r = new Rule(); r.text = args.length > 2 ? args[2] : "ding"; r.soundOn = true; r.colorOn = false; r.compile(); RULES.add(r); save(); } break;
            case "clear": RULES.removeIf(r -> !r.fixed()); save(); break; // keeps only the fixed rule
            case "reload": load(); break;
            case "new": mc.setScreen(new RuleWizardScreen(mc.screen,
                    args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "")); break;
            case "page2":   // opens the wizard on page 2 ("page2re" also turns regex on)
            case "page2re": {
                RuleWizardScreen s = new RuleWizardScreen(mc.screen, args.length > 2 ? args[2] : "diamond");
                s.page = 2;
                if (sub.equals("page2re")) s.devRegex();
                mc.setScreen(s); break; }
            default: mc.setScreen(new HighlightRulesScreen(mc.screen)); break; // list
        }
    }
}
