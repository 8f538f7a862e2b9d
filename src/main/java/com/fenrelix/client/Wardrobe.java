package com.fenrelix.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The wardrobe: priced cosmetics (wings, pets, glowing eyes) shown as {@link Emotes.Def} cards and
 *  worn through the player's own {@link OutStyle} slots. */
final class Wardrobe {
    private Wardrobe() {}

    /** Category labels of the wardrobe sections. */
    static final String WINGS = "wings", PETS = "pets", EYES = "eyes";

    /** A wardrobe item: id, display label, category, the OutStyle slot it occupies, and its price. */
    private record Item(String id, String label, String cat, String slot, int price) {}

    /**
     * Ids must be unique, because lookups return the first match. Any slot other than "pet" or
     * "eyes" maps to the back slot.
     */
    private static final Item[] ITEMS = {
            new Item("wings_bat", "Bat Wings", WINGS, "back", 1500),
            new Item("wings_feather", "Angel Wings", WINGS, "back", 2500),
            new Item("wings_dragon", "Dragon Wings", WINGS, "back", 3500),
            new Item("wings_shadow", "Shadow Wings", WINGS, "back", 5000),
            new Item("bats", "Bat Swarm", PETS, "pet", 2000),
            new Item("spiders", "Spiders", PETS, "pet", 2000),
            new Item("glowing_eyes", "Glowing Eyes", EYES, "eyes", 20000),
    };

    /**
     * Built lazily under the class lock. Every caller gets the same list instance.
     */
    private static List<Emotes.Def> defs;

    /** The cards for the wardrobe items, built once from {@link #ITEMS}; they carry no animation data. */
    static synchronized List<Emotes.Def> defs() {
        if (defs != null) return defs;
        List<Emotes.Def> out = new ArrayList<>();
        for (Item it : ITEMS) {
            Emotes.Def d = new Emotes.Def();
            d.id = it.id;
            d.label = it.label;
            d.cat = it.cat;
            d.dur = 0;
            d.price = it.price;
            // An empty array rather than null, so code reading animation data on a card finds zero
            // frames.
            d.d = new float[0];
            out.add(d);
        }
        return defs = out;
    }

    /** The {@link Emotes.Def} for this id, in any category, or {@code null}. */
    static Emotes.Def byId(String id) {
        if (id == null) return null;
        for (Emotes.Def d : defs()) if (d.id.equals(id)) return d;
        return null;
    }

    /** Whether this def is a wardrobe item at all, regardless of whether it's equipped. */
    static boolean is(Emotes.Def d) {
        return d != null && item(d.id) != null;
    }

    /** Id to price map of all wardrobe items. */
    static Map<String, Integer> prices() {
        // A fresh map on every call, so callers may change it.
        Map<String, Integer> m = new HashMap<>();
        for (Item it : ITEMS) m.put(it.id, it.price);
        return m;
    }

    /** Whether this item is currently worn in its slot. */
    static boolean wearing(Emotes.Def d) {
        Item it = item(d.id);
        return it != null && it.id.equals(get(OutStyle.self(), it.slot));
    }

    /** Toggles this item's slot: equips it, or sets the slot back to "none" if it's already worn,
     *  then saves the style and drops any preview. */
    static void toggle(Emotes.Def d) {
        Item it = item(d.id);
        if (it == null) return;
        OutStyle s = own();
        set(s, it.slot, it.id.equals(get(s, it.slot)) ? "none" : it.id);
        OutStyle.saveSelf(s);
        // The preview would otherwise keep showing the pre-toggle style.
        previewStyle = null;
    }

    /** Transient, local-only preview of an item, never saved. {@link #previewStamp} remembers which
     *  saved style the preview was built from, so it is rebuilt once the own style changes. */
    static OutStyle previewStyle;
    private static long previewStamp;

    static void preview(Emotes.Def d) {
        Item it = d == null ? null : item(d.id);
        if (it == null) {
            previewStyle = null;
            return;
        }
        // already previewing this exact item on the current style: nothing to do
        if (previewStyle != null && it.id.equals(get(previewStyle, it.slot)) && OutStyle.ownStamp() == previewStamp)
            return;
        OutStyle s = own();
        set(s, it.slot, it.id);
        previewStyle = s;
        previewStamp = OutStyle.ownStamp();
    }

    static void clearPreview() {
        previewStyle = null;
    }

    private static Item item(String id) {
        for (Item it : ITEMS) if (it.id.equals(id)) return it;
        return null;
    }

    private static OutStyle own() {
        // Edits go to the value returned by copy(). A null copy falls back to a fresh OutStyle.
        OutStyle s = OutStyle.self().copy();
        return s == null ? new OutStyle() : s;
    }

    private static String get(OutStyle s, String slot) {
        // Any slot other than "pet" or "eyes" reads the back slot. set() follows the same rule.
        return "pet".equals(slot) ? s.pet : "eyes".equals(slot) ? s.eyeglow : s.back;
    }

    private static void set(OutStyle s, String slot, String v) {
        if ("pet".equals(slot)) s.pet = v;
        else if ("eyes".equals(slot)) s.eyeglow = v;
        else s.back = v;
    }
}
