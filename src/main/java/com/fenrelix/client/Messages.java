package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * The wording of every line the mod writes into your own chat - custom templates, persisted to noway-messages.json in
 * the config dir. A template is plain text with {placeholders}; "&X" / "§X" switch the colour or format for the letters
 * after it (0-f and the formatting codes k-o, r), "&#RRGGBB" sets a hex colour, and "{logo}" prints the Noway wordmark
 * in the logo font. The prefix is prepended to every line. All rendered as client-only components.
 */
public final class Messages {

    private Messages() {
    }

    /** key, label, default template, and the placeholders that key accepts */
    public record Def(String key, String label, String def, String vars) {
    }

    /**
     * This order is the order of TEXT and of the saved file. format never reads the vars string.
     */
    public static final Def[] DEFS = {
            new Def("prefix", "Prefix (in front of every line)", "{logo} &7| ", "{logo}"),
            new Def("durability", "Durability Alert",
                    "{item} is at &c{percent}%", "{item} {percent}"),
            new Def("potion", "Potion Timer Alert",
                    "{effect} runs out in &e{seconds} s", "{effect} {seconds}"),
            new Def("coords", "Coords Copy",
                    "Copied: &f{coords}", "{coords}"),
            new Def("mention", "Mention Ping (the marker in front of the line)", "&d\u00BB ", ""),
            new Def("insta", "Fast Villager (when it stops)", "Insta trade: {count}x traded - {why}",
                    "{count} {why}"),
    };

    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-messages.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** the current templates, defaults filled in. */
    public static final Map<String, String> TEXT = new LinkedHashMap<>();

    private static final FontDescription LOGO_FONT = new FontDescription.Resource(Identifier.fromNamespaceAndPath("noway",
            "wordmark"));
    /**
     * Placeholder names are word characters only; anything else inside braces stays literal text.
     */
    private static final Pattern VAR = Pattern.compile("\\{(\\w+)\\}");

    static {
        // Defaults go in first, so keys missing from the file keep them, and file keys not in DEFS
        // are ignored. A read or parse error stops loading where it happens: keys already read
        // keep their file values and the rest keep defaults.
        for (Def d : DEFS) {
            TEXT.put(d.key(), d.def());
        }
        try {
            if (Files.exists(FILE)) {
                JsonObject j = GSON.fromJson(Files.readString(FILE), JsonObject.class);
                for (Def d : DEFS) {
                    if (j.has(d.key())) {
                        TEXT.put(d.key(), j.get(d.key()).getAsString());
                    }
                }
                // migrate an untouched older default prefix to the divider look (customized prefixes stay as they are)
                String p = TEXT.get("prefix");
                // Only an exact match of an earlier default is replaced.
                if ("&8[&dNoway&8] &7".equals(p) || "{logo} &7".equals(p)) {
                    TEXT.put("prefix", "{logo} &7| ");
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes every key, defaults included. A failed write is dropped without notice.
     */
    public static void save() {
        try {
            JsonObject j = new JsonObject();
            TEXT.forEach(j::addProperty);
            Files.writeString(FILE, GSON.toJson(j));
        } catch (Exception ignored) {
        }
    }

    /**
     * The reset is written to disk at once.
     */
    public static void reset() {
        for (Def d : DEFS) {
            TEXT.put(d.key(), d.def());
        }
        save();
    }

    /**
     * Renders a template (plus optional placeholder values - unfilled {vars} are kept as typed) into a client-side
     * component. A colour code resets the formats, format codes stack, "&r" clears everything, and "&#RRGGBB" sets an
     * exact hex colour keeping the formats. An unfilled {logo} prints the wordmark.
     */
    public static MutableComponent format(String template, Map<String, String> vars) {
        MutableComponent out = Component.empty();
        // An array so colors() can carry the running style across calls. In "&c{percent}%", both
        // the value and the % are red.
        Style[] cur = {Style.EMPTY};
        Matcher m = VAR.matcher(template);
        int last = 0;
        while (m.find()) {
            colors(out, template.substring(last, m.start()), cur);
            String v = vars == null ? null : vars.get(m.group(1));
            // The wordmark stands in only for an unfilled {logo}. It has its own white logo-font
            // style and leaves cur untouched.
            if (v == null && m.group(1).equals("logo")) {
                out.append(Component.literal("\uE000")
                        .withStyle(Style.EMPTY.withColor(0xFFFFFF).withFont(LOGO_FONT)));
                last = m.end();
                continue;
            }
            // Values are appended as literal text in the current style, so colour codes inside a
            // value are not applied. An unfilled placeholder is kept with its braces.
            out.append(Component.literal(v == null ? m.group() : v).withStyle(cur[0]));
            last = m.end();
        }
        colors(out, template.substring(last), cur);
        return out;
    }

    /** appends `s` to `out`, applying its colour/format codes to the running style in cur[0]. '§' and '&' are
     *  interchangeable. */
    private static void colors(MutableComponent out, String s, Style[] cur) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            char k;
            // A code character at the very end of the string stays literal.
            if ((c == '&' || c == '\u00a7') && i + 1 < s.length()) {
                k = Character.toLowerCase(s.charAt(i + 1));
                // Needs six characters after "&#". Digits that fail to parse fall through to the
                // single-letter codes below.
                if (k == '#' && i + 7 < s.length() + 0 && s.length() >= i + 8) {
                    try {
                        int rgb = Integer.parseInt(s.substring(i + 2, i + 8), 16);
                        if (b.length() > 0) {
                            out.append(Component.literal(b.toString()).withStyle(cur[0]));
                            b.setLength(0);
                        }
                        cur[0] = cur[0].withColor(rgb);
                        // Skips '#' and the six digits; the loop's i++ then skips past the code
                        // character.
                        i += 7;
                        continue;
                    } catch (Exception ignored) {
                    }
                }
                ChatFormatting f = ChatFormatting.getByCode(k);
                if (f != null) {
                    if (b.length() > 0) {
                        out.append(Component.literal(b.toString()).withStyle(cur[0]));
                        b.setLength(0);
                    }
                    // A colour drops earlier formats, a format adds to the current style, and
                    // reset clears both. An unknown letter leaves the '&' as text.
                    cur[0] = f == ChatFormatting.RESET ? Style.EMPTY
                            : (f.isColor() ? Style.EMPTY.withColor(f) : cur[0].applyFormat(f));
                    i++;
                    continue;
                }
            }
            b.append(c);
        }
        if (b.length() > 0) {
            out.append(Component.literal(b.toString()).withStyle(cur[0]));
        }
    }

    /** the full line for a key: prefix + template, ready to print. */
    public static MutableComponent line(String key, Map<String, String> vars) {
        // The prefix gets no vars, so only {logo} resolves in it. Each format call starts from an
        // empty style, so prefix codes never carry into the template. A missing key renders empty.
        return format(TEXT.getOrDefault("prefix", ""), null).append(format(TEXT.getOrDefault(key, ""), vars));
    }

    /** print a configured line into your own chat. */
    public static void say(Minecraft mc, String key, Map<String, String> vars) {
        // Nothing is printed while there is no gui.
        if (mc.gui != null) {
            mc.gui.getChat().addClientSystemMessage(line(key, vars));
        }
    }

    /** the Chat Messages module: its custom action opens the Chat Messages screen. */
    public static Modules.Module module() {
        // Each call builds a new Module. Its custom action opens the messages screen, passing the
        // current screen.
        Modules.Module m = new Modules.Module("messages", "Chat Messages",
                "The lines No Way writes into the chat, each one your own text with colour codes (&5, &l, &#ff00aa) and placeholders (gear)", true);
        m.custom = () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(new MessagesScreen(mc.screen));
        };
        return m;
    }
}
