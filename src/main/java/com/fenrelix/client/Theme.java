/*
 * Holds the client's colour and menu-style settings as mutable statics and keeps them in a JSON
 * file in the Fabric config directory. load() reads the file, masks each colour to 24 bits and
 * normalises the style. It then calls apply(), which pushes derived text colours into
 * Modules.WHITE and Modules.DIM. save() also runs apply() before writing, so every persisted
 * change refreshes those shared colours. The palette helpers combine an alpha byte with the stored
 * on/off/accent colours.
 */
package com.fenrelix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class Theme {

    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-theme.json");

    public static final int DEF_ACCENT = 0xFFFFFF;
    public static final int DEF_ON = 0x30D060;
    public static final int DEF_OFF = 0xFFFFFF;
    public static final int DEF_HUD = 0xFFFFFF;
    public static final int DEF_MENU = 0xF5F5F7;

    /**
     * Current colours are plain 0xRRGGBB values; alpha is added only when a helper builds an ARGB
     * value.
     */
    public static int accent = DEF_ACCENT;
    public static int on = DEF_ON;
    public static int off = DEF_OFF;
    public static int hud = DEF_HUD;
    public static int menu = DEF_MENU;

    // Menu themes: GLASS is the liquid finish, CHROME the metallic one,
    // OBSIDIAN the dark-glass one, CLASSIC the original panel.
    public static final int GLASS = 0, CHROME = 1, OBSIDIAN = 2, CLASSIC = 3;
    public static int style = GLASS;
    private static final String[] NAMES = { "glass", "chrome", "obsidian", "classic" };
    // Body ("UI") font: smooth is the default; "pixel" switches it off.
    public static boolean smoothFont = true;
    public static boolean chrome() { return style == CHROME || style == OBSIDIAN; }
    public static boolean obsidian() { return style == OBSIDIAN; }
    public static boolean liquid() { return style == GLASS; }
    public static boolean classic() { return style == CLASSIC; }
    /**
     * An out-of-range style falls back to index 0, so the name is "glass".
     */
    public static String styleName() { return NAMES[style >= 0 && style < NAMES.length ? style : 0]; }

    /**
     * Matching trims the input and ignores case, so " Classic " gives 3; null or an unknown name
     * gives -1.
     */
    public static int styleOf(String s) {
        if (s == null) return -1;
        for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equalsIgnoreCase(s.trim())) return i;
        return -1;
    }

    /**
     * Saves only on a real change and does no range check; styleName() covers bad values.
     */
    public static void setStyle(int s) {
        if (s == style) return;
        style = s;
        save();
    }

    /**
     * Masks both inputs before combining them, e.g. a(0x40, 0x30D060) gives 0x4030D060.
     */
    static int a(int alpha, int rgb) { return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF; }

    /**
     * Moves each channel t of the way towards 255, truncating; for red 0x30 (48) with t=0.15, 48 +
     * (int)(207*0.15) = 79.
     */
    static int lighten(int rgb, float t) {
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        r += (int) ((255 - r) * t); g += (int) ((255 - g) * t); b += (int) ((255 - b) * t);
        return r << 16 | g << 8 | b;
    }

    // The module-card palette.
    public static int cardFill(boolean on_, boolean hover) {
        // Hover raises the fill alpha from 0x40 to 0x60 when on, and from 0x1E to 0x40 when off.
        return on_ ? a(hover ? 0x60 : 0x40, on) : a(hover ? 0x40 : 0x1E, off);
    }

    public static int cardOutline(boolean on_) {
        return on_ ? a(0xDD, lighten(on, 0.15f)) : a(0x22, off);
    }

    public static int stateText(boolean on_) {
        return on_ ? a(0xFF, lighten(on, 0.4f)) : a(0x66, off);
    }

    public static int selFill() { return a(0x22, on); }

    public static int heading() {
        int c = accent == 0xFFFFFF ? 0x9A8CC8 : accent;  // keep the default heading colour unless overridden
        return a(0xFF, c);
    }

    public static int accentArgb() { return a(0xFF, accent); }

    public static void apply() {
        // Obsidian forces near-white menu text, but only while the menu
        // colour is still the default.
        boolean ink = style == OBSIDIAN && menu == DEF_MENU;
        // The glass style keeps dimmed text more opaque (0xE6) than the other styles (0xB8).
        Modules.WHITE = a(0xFF, ink ? 0xECECEF : menu);
        Modules.DIM   = ink ? a(0xFF, 0x7D7F87) : a(style == GLASS ? 0xE6 : 0xB8, menu);
    }

    /**
     * Restores only the five colours; style and font are left as they are.
     */
    public static void reset() {
        accent = DEF_ACCENT;
        on = DEF_ON;
        off = DEF_OFF;
        hud = DEF_HUD;
        menu = DEF_MENU;
        save();
    }

    /**
     * Any failure, such as bad JSON or a wrong value type, stops reading and keeps the values read
     * so far. apply() still runs either way.
     */
    public static void load() {
        try {
            if (Files.exists(FILE)) {
                JsonObject o = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
                if (o.has("accent")) accent = o.get("accent").getAsInt() & 0xFFFFFF;
                if (o.has("on")) on = o.get("on").getAsInt() & 0xFFFFFF;
                if (o.has("off")) off = o.get("off").getAsInt() & 0xFFFFFF;
                if (o.has("hud")) hud = o.get("hud").getAsInt() & 0xFFFFFF;
                if (o.has("menu")) menu = o.get("menu").getAsInt() & 0xFFFFFF;
                if (o.has("style")) {
                    int st = o.get("style").getAsInt();
                    // Unknown numeric styles become GLASS; a valid uiTheme name read next
                    // overrides this number.
                    style = st == CHROME || st == OBSIDIAN || st == CLASSIC ? st : GLASS;
                }
                if (o.has("uiTheme")) {
                    int st = styleOf(o.get("uiTheme").getAsString());
                    if (st >= 0) style = st;
                }
                // The metallic menu themes are gone - stale prefs fall back
                // to the liquid one.
                if (style == CHROME || style == OBSIDIAN) style = GLASS;
                if (o.has("uiFont")) smoothFont = !"pixel".equalsIgnoreCase(o.get("uiFont").getAsString());
            }
        } catch (Exception ignored) {
        }
        apply();
    }

    public static void save() {
        // Runs first so the shared text colours update even if the write fails.
        apply();
        try {
            JsonObject o = new JsonObject();
            o.addProperty("accent", accent);
            o.addProperty("on", on);
            o.addProperty("off", off);
            o.addProperty("hud", hud);
            o.addProperty("menu", menu);
            o.addProperty("style", style);
            // Writes both the numeric style and its name; load() prefers the name when it
            // resolves.
            o.addProperty("uiTheme", styleName());
            o.addProperty("uiFont", smoothFont ? "smooth" : "pixel");
            Files.writeString(FILE, o.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Only static members, so no instances are made.
     */
    private Theme() {
    }
}
