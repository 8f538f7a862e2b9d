package com.fenrelix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** User-customisable emote wheel layout: which owned emote occupies each page slot, persisted to disk. */
final class EmoteSlots {
    private EmoteSlots() {}

    /** Emotes per page. */
    static final int PER = 8;

    /**
     * Resolved once when the class loads.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-emote-slots.json");
    private static final Logger LOGGER = LoggerFactory.getLogger("Noway");

    /** Saved layout as a flat list; entry index = page*PER+slot; empty string means an empty slot. */
    private static List<String> load() {
        List<String> out = new ArrayList<>();
        // With no file the list is empty and layout() falls back to owned order.
        if (!Files.exists(FILE)) return out;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            for (JsonElement el : root.getAsJsonArray("slots")) {
                JsonObject o = el.getAsJsonObject();
                int page = o.has("page") ? o.get("page").getAsInt() : 0;
                int index = o.has("index") ? o.get("index").getAsInt() : 0;
                // Out-of-range entries are skipped; the page cap bounds the list at 65*8 = 520
                // entries.
                if (page < 0 || index < 0 || index >= PER || page > 64) continue;
                int pos = page * PER + index;
                while (out.size() <= pos) out.add(null);
                // The first entry for a position wins, and a missing or null emote becomes an
                // empty slot.
                if (out.get(pos) == null) out.set(pos, o.has("emote") && !o.get("emote").isJsonNull()
                        ? o.get("emote").getAsString() : "");
            }
        } catch (Exception e) {
            LOGGER.warn("[Noway] emote slots could not be read", e);
        }
        return out;
    }

    /** The current layout: saved slot assignments, with any unplaced owned emote filling gaps or appended. */
    static List<Emotes.Def> layout() {
        List<Emotes.Def> owned = Emotes.owned();
        Map<String, Emotes.Def> byId = new HashMap<>();
        for (Emotes.Def d : owned) byId.put(d.id, d);

        List<String> file = load();
        List<Emotes.Def> out = new ArrayList<>();
        List<Boolean> taken = new ArrayList<>();
        Set<String> placed = new HashSet<>();

        // seat saved emotes (skipping unowned ids and duplicates), keeping the saved empty slots as gaps
        for (int i = 0; i < file.size(); i++) {
            String id = file.get(i);
            Emotes.Def d = (id == null || id.isEmpty()) ? null : byId.get(id);
            // Unlisted positions, unowned ids and repeated ids are left free for filling; only ""
            // stays a deliberate gap.
            boolean ok = id != null && (id.isEmpty() || (d != null && !placed.contains(id)));
            out.add(ok ? d : null);
            taken.add(ok);
            if (ok && d != null) placed.add(id);
        }
        // fill remaining gaps with unplaced owned emotes
        int k = 0;
        for (Emotes.Def d : owned) {
            if (placed.contains(d.id)) continue;
            while (k < out.size() && taken.get(k)) k++;
            if (k < out.size()) {
                out.set(k, d);
                taken.set(k, true);
            } else {
                out.add(d);
                taken.add(true);
            }
        }
        while (!out.isEmpty() && out.get(out.size() - 1) == null) out.remove(out.size() - 1);
        return out;
    }

    /** Seat {@code d} in slot {@code pos}, displacing an emote by a swap. */
    static void set(int pos, Emotes.Def d) {
        if (pos < 0) return;
        List<Emotes.Def> lay = new ArrayList<>(layout());
        while (lay.size() <= pos) lay.add(null);
        Emotes.Def old = lay.get(pos);
        if (d == null) {
            // clearing a slot sends its occupant to the end, never dropped
            if (old == null) return;
            lay.set(pos, null);
            // The cleared emote is appended at the end.
            lay.add(old);
        } else {
            // If d is not yet placed, the old occupant is not saved and reappears in the first
            // free slot on the next layout().
            int from = lay.indexOf(d);
            if (from == pos) return;
            if (from >= 0) lay.set(from, old); // swap the old occupant back into the source slot
            lay.set(pos, d);
        }
        save(lay);
    }

    /** Swap the emotes in two slots. */
    static void swap(int a, int b) {
        if (a < 0 || b < 0 || a == b) return;
        List<Emotes.Def> lay = new ArrayList<>(layout());
        while (lay.size() <= Math.max(a, b)) lay.add(null);
        Emotes.Def t = lay.get(a);
        lay.set(a, lay.get(b));
        lay.set(b, t);
        save(lay);
    }

    /** Forget the customisation; the wheel reverts to the default order. */
    static void reset() {
        try {
            // After deletion custom() is false and layout() uses owned order.
            Files.deleteIfExists(FILE);
        } catch (Exception e) {
            LOGGER.warn("[Noway] emote slots could not be reset", e);
        }
    }

    /** Whether a custom layout is currently saved. */
    static boolean custom() {
        return Files.exists(FILE);
    }

    private static void save(List<Emotes.Def> lay) {
        while (!lay.isEmpty() && lay.get(lay.size() - 1) == null) lay.remove(lay.size() - 1);
        JsonArray arr = new JsonArray();
        for (int i = 0; i < lay.size(); i++) {
            JsonObject o = new JsonObject();
            o.addProperty("page", i / PER);
            o.addProperty("index", i % PER);
            // Interior gaps are written as "" so they stay gaps on load.
            o.addProperty("emote", lay.get(i) == null ? "" : lay.get(i).id);
            arr.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("slots", arr);
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, root.toString());
        } catch (Exception e) {
            LOGGER.warn("[Noway] emote slots could not be saved", e);
        }
    }
}
