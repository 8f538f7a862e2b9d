/*
 * Holds one player's cosmetic choices as plain string and int fields that Gson writes and reads
 * directly. The local player's style lives in a lazily loaded static self, persisted as JSON in
 * the config folder, with a stamp bumped on every save so callers can notice changes. Other
 * players' styles sit in a concurrent map keyed by UUID, filled by setOther and pruned by
 * retainOthers. of chooses between the two by comparing the id with the current player's UUID.
 */
package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/** A player's display style: the name effect and the wardrobe slots. The own style is saved in
 *  the config folder and uploaded by {@link NowayNet}; other players' styles come back from it. */
public final class OutStyle {
    /** The name effects by index; 0 is the plain name. {@link NametagFx} draws them. */
    public static final String[] NAME_FX = {
            "none", "wave", "rainbow", "gradient", "typewriter", "bounce", "pulse", "shake", "pop",
            "sway", "glitch", "shimmer", "stretch", "chroma", "outline", "glow", "fade"};

    /**
     * Kept by name, not index; NametagFx.id turns it into an effect id, and unknown names become
     * the plain name.
     */
    public String fx = "none";
    public String hat = "none", back = "none", pet = "none", aura = "none", trail = "none";
    /** Face-pixel masks as 16 hex chars, empty for none (see {@link SkinEyes#parse}). */
    public String eyes = "", mouth = "";
    public String eyeglow = "none";
    /** The picked eye glow colour as RRGGBB, empty for the skin's own colours. */
    public String eyecol = "";
    /** Eye glow strength in percent. */
    public int eyek = 100;

    /**
     * Gson writes every non-static field, so a field added here also goes into the saved file and
     * the uploaded JSON.
     */
    private static final Gson GSON = new Gson();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-style.json");
    /**
     * A ConcurrentHashMap, so reads and writes from different threads need no lock.
     */
    private static final Map<UUID, OutStyle> OTHERS = new ConcurrentHashMap<>();

    /**
     * volatile with the double-checked lock in self(), so callers read it without locking once it
     * is loaded.
     */
    private static volatile OutStyle self;
    private static volatile long stamp;

    /**
     * All fields are strings or ints, so a field-by-field copy shares nothing changeable. saveSelf
     * stores a copy so later edits to the caller's object do not change the own style.
     */
    public OutStyle copy() {
        OutStyle s = new OutStyle();
        s.fx = fx; s.hat = hat; s.back = back; s.pet = pet; s.aura = aura; s.trail = trail;
        s.eyes = eyes; s.mouth = mouth; s.eyeglow = eyeglow; s.eyecol = eyecol; s.eyek = eyek;
        return s;
    }

    /** Whether the name carries an effect. */
    public boolean hasName() {
        return fx != null && !fx.isEmpty() && !"none".equals(fx);
    }

    /** The own style, loaded from the config folder on first use. */
    public static OutStyle self() {
        // Read into a local so the volatile field is read once on the fast path.
        OutStyle s = self;
        if (s == null) {
            synchronized (OutStyle.class) {
                // Checked again inside the lock so two first callers load only once.
                if (self == null) {
                    self = load();
                    stamp = System.currentTimeMillis();
                }
                s = self;
            }
        }
        return s;
    }

    /** Makes this the own style and writes it to the config folder. */
    public static synchronized void saveSelf(OutStyle s) {
        self = s.copy();
        // Strictly increasing, so two saves in the same millisecond still read as a change.
        stamp = Math.max(System.currentTimeMillis(), stamp + 1);
        // A failed write is only logged. self and stamp already hold the new style, so it stays in
        // effect for this session.
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(self));
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger("Noway").warn("[Noway] style save failed: {}", e.toString());
        }
    }

    /** Changes whenever the own style does. */
    public static long ownStamp() {
        // Forces the first load, which sets stamp, before stamp is read.
        self();
        return stamp;
    }

    /** The own style as JSON, as it is uploaded. */
    public static String ownJson() {
        return GSON.toJson(self());
    }

    /** The style of this player: the own style for the own player, else the last one downloaded. */
    public static OutStyle of(UUID id) {
        if (id == null) return null;
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own UUID maps to self; with no player present, only downloaded
        // styles are found.
        if (mc != null && mc.player != null && id.equals(mc.player.getUUID())) return self();
        return OTHERS.get(id);
    }

    /** Stores another player's style from its JSON; unreadable JSON leaves the old one. */
    public static void setOther(UUID id, String json) {
        OutStyle s = parse(json);
        if (s != null) OTHERS.put(id, s);
    }

    /** Drops every other player's style whose id (32 hex chars, no dashes) is not in the set. */
    public static void retainOthers(Set<String> ids) {
        // Map keys are UUIDs, so their dashed string form is stripped of dashes to match the set's
        // form.
        OTHERS.keySet().removeIf(id -> !ids.contains(id.toString().replace("-", "")));
    }

    private static OutStyle load() {
        try {
            // A missing file, a failed read or JSON that parses to nothing all fall back to a
            // fresh default style.
            if (Files.exists(FILE)) {
                OutStyle s = parse(Files.readString(FILE));
                if (s != null) return s;
            }
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger("Noway").warn("[Noway] style load failed: {}", e.toString());
        }
        return new OutStyle();
    }

    /** Keys the JSON lacks keep their defaults. */
    private static OutStyle parse(String json) {
        try {
            return GSON.fromJson(json, OutStyle.class);
        } catch (JsonParseException e) {
            // Only JSON errors are caught here; load catches file errors around this call.
            return null;
        }
    }
}
