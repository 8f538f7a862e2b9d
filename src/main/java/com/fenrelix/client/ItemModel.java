package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;

/**
 * Per-item overrides for every item shape — ground drops, the item in your hand, and the
 * small item in inventory slots. Each value an item doesn't override falls back to the
 * "Item model" module's global setting.
 */
public final class ItemModel {

    private ItemModel() {}

    /** The per-item value keys. */
    public static final String[] KEYS = {"Size", "Hand size", "GUI size", "Spin speed", "Bob height", "Bob speed", "single"};

    /** The views an item can be edited in; per-view keys use the view's serialized name. */
    public static final ItemDisplayContext[] VIEWS = {
        ItemDisplayContext.GROUND, ItemDisplayContext.GUI,
        ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
        ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
        ItemDisplayContext.HEAD, ItemDisplayContext.FIXED};
    /**
     * Same order as VIEWS: each label names the view at its index.
     */
    public static final String[] VIEW_LABELS = {
        "Ground", "Inventory", "FP Right", "FP Left", "TP Right", "TP Left", "Head", "Item Frame"};
    /** The per-view transform fields. */
    public static final String[] FIELDS = {"scale", "rx", "ry", "rz", "tx", "ty", "tz"};

    /** The item-model module; its settings are the global values. */
    static Modules.Module M;

    public static boolean plain;

    /** "viewname:field" — the key for a per-view transform slot. */
    public static String key(ItemDisplayContext view, String field) {
        // For example, key(GUI, "scale") is "gui:scale", the form guiOversized spells out.
        return view.getSerializedName() + ":" + field;
    }

    static Modules.Module module() {
        // Sets M, which range(), unit() and global() read. Hand X, Y and Z are module settings
        // with no entry in KEYS.
        M = new Modules.Module("itemmodel", "Item Model",
            "Every item its own size on the ground, in your hand and in the inventory. Hold an item and open the settings", false)
            .val("Size", 100, 25, 400, " %")
            .flag("single", false, "One model per stack")
            .num("Spin speed", 100, 0, 500, " %")
            .num("Bob height", 100, 0, 300, " %")
            .num("Bob speed", 100, 0, 300, " %")
            .num("Hand size", 100, 25, 200, " %")
            .num("Hand X", 0, -50, 50, "")
            .num("Hand Y", 0, -50, 50, "")
            .num("Hand Z", 0, -50, 50, "")
            .icon(Items.DIAMOND).isNew();
        // the settings open the editor for the item in hand
        M.custom = ItemModel::openEditor;
        return M;
    }

    static void openEditor() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        Item held = mc.player == null ? Items.AIR : mc.player.getMainHandItem().getItem();
        mc.setScreen(ItemModelScreen.open(mc.screen, held == Items.AIR ? null : id(held), null));
    }

    public static int[] range(String key) {
        int colon = key.indexOf(':');
        if (colon >= 0) {
            char f = key.charAt(colon + 1);
            // The first letter of the field picks the range: "scale" is 10..400, "rx".."rz" are
            // -180..180 and "tx".."tz" are -100..100.
            return f == 's' ? new int[]{10, 400} : f == 'r' ? new int[]{-180, 180} : new int[]{-100, 100};
        }
        // KEYS is read by index here and below: 0 is Size, 2 is GUI size and 6 is single.
        // Reordering KEYS changes these lookups.
        if (key.equals(ItemModel.KEYS[0])) return new int[]{25, 400}; // Size
        if (key.equals(ItemModel.KEYS[2])) return new int[]{25, 300}; // GUI size
        if (key.equals(ItemModel.KEYS[6]) || key.equals("off")) return new int[]{0, 1}; // flags
        // Needs module() to have set M. Keys it doesn't know get 0..100.
        return M.numRange.getOrDefault(key, new int[]{0, 100});
    }

    public static String unit(String key) {
        int colon = key.indexOf(':');
        if (colon >= 0) {
            char f = key.charAt(colon + 1);
            return f == 's' ? " %" : f == 'r' ? "°" : "";
        }
        if (key.equals(ItemModel.KEYS[0]) || key.equals(ItemModel.KEYS[2])) return " %";
        if (key.equals(ItemModel.KEYS[6])) return "";
        return M.numUnit.getOrDefault(key, "");
    }

    /** The module value a per-item value falls back to. */
    public static int global(String key) {
        int colon = key.indexOf(':');
        // Transform fields fall back to identity: scale 100, rotations and offsets 0.
        if (colon >= 0) return key.charAt(colon + 1) == 's' ? 100 : 0; // transform layer: identity
        if (key.equals(ItemModel.KEYS[2])) return 100; // GUI size
        if (key.equals("off")) return 0;
        if (key.equals(ItemModel.KEYS[0])) return M.o.val;
        if (key.equals(ItemModel.KEYS[6])) return M.flag(ItemModel.KEYS[6]) ? 1 : 0;
        return M.num(key);
    }

    /**
     * Unlike get(), this returns a stored value even while the item is switched off.
     */
    public static int value(String itemId, String key) {
        Map<String, Integer> own = ITEMS.get(itemId);
        Integer v = own == null ? null : own.get(key);
        return v != null ? v : global(key);
    }

    public static boolean own(String itemId, String key) {
        Map<String, Integer> o = ITEMS.get(itemId);
        return o != null && o.containsKey(key);
    }

    public static boolean custom(String itemId) {
        return ITEMS.containsKey(itemId);
    }

    public static Set<String> customItems() {
        // A read-only live view, so it reflects later sets and clears.
        return Collections.unmodifiableSet(ITEMS.keySet());
    }

    /** Stores an override, clamped to the key's range. */
    public static void set(String itemId, String key, int v) {
        int[] r = range(key);
        // Creates the item's entry on first use. For example, a Size of 500 is stored as 400.
        ITEMS.computeIfAbsent(itemId, k -> new LinkedHashMap<>()).put(key, Math.max(r[0], Math.min(r[1], v)));
        changed();
    }

    /** Drops one override; an item left without any loses its entry. */
    public static void clear(String itemId, String key) {
        Map<String, Integer> o = ITEMS.get(itemId);
        if (o == null) return;
        o.remove(key);
        // Keeping no empty entries means custom() and the saved file only list items that have a
        // value.
        if (o.isEmpty()) ITEMS.remove(itemId);
        changed();
    }

    public static void reset(String itemId) {
        // changed() runs only when an entry existed, so resetting an item with no overrides writes
        // nothing.
        if (ITEMS.remove(itemId) != null) changed();
    }

    /** An item is switched off by an "off" override. */
    public static boolean enabled(String itemId) {
        return !own(itemId, "off");
    }

    /**
     * Switching off only adds "off". The other overrides stay and apply again when the item is
     * switched back on.
     */
    public static void enabled(String itemId, boolean on) {
        if (on) clear(itemId, "off");
        else set(itemId, "off", 1);
    }

    public static String id(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    /** Name of the overrides file in the config directory. */
    static final String FILE_NAME = "noway-itemmodel.json";
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    private static final Gson GSON = new Gson();
    /**
     * Sorted by id, so the file and customItems() come out in id order.
     */
    private static final Map<String, Map<String, Integer>> ITEMS = new TreeMap<>();
    /** Item-keyed cache of ITEMS, rebuilt when dirty. */
    private static Map<Item, Map<String, Integer>> byItem = new IdentityHashMap<>();
    /**
     * Starts dirty so the first lookup builds byItem.
     */
    private static boolean dirty = true;
    /** Changed since the last save. */
    private static boolean unsaved;

    /** A render state that carries the item it was made from. */
    public interface Tagged { void noway$item(Item item); Item noway$item(); }

    /** A render state that knows which item and view it shows. */
    public interface Shown {
        void noway$shown(Item item);
        Item noway$shown();
        ItemDisplayContext noway$view();
        void noway$owner(Object owner);

        final class Now {
            /** The state currently being submitted. */
            public static Shown state;
            private Now() {}
        }
    }

    static {
        // Runs at class load and must stay below FILE, GSON and ITEMS, because static
        // initialisation follows textual order. Any read or parse error, such as a fractional
        // number, leaves no overrides loaded. Entries are copied so they can be edited later.
        try {
            if (Files.exists(FILE)) {
                Map<String, Map<String, Integer>> m = GSON.fromJson(Files.readString(FILE),
                    new TypeToken<Map<String, Map<String, Integer>>>() {}.getType());
                if (m != null) m.forEach((id, v) -> {
                    if (v == null || v.isEmpty()) return; // empty entries are skipped
                    ITEMS.put(id, new LinkedHashMap<>(v));
                });
            }
        } catch (Exception ignored) {}
    }

    /**
     * dirty makes the next lookup rebuild byItem, stamp lets readers notice the edit, and unsaved
     * lets save() write it.
     */
    private static void changed() { dirty = true; stamp++; unsaved = true; }

    /** Writes the overrides if they changed since the last save. */
    public static void save() { if (!unsaved) return; unsaved = false;
        try { Files.writeString(FILE, GSON.toJson(ITEMS)); } catch (Exception ignored) {} }

    private static Map<String, Integer> ownOf(Item item) {
        if (item == null || ITEMS.isEmpty()) return null;
        if (dirty) {
            Map<Item, Map<String, Integer>> m = new IdentityHashMap<>();
            ITEMS.forEach((id, v) -> {
                // Ids that don't parse or that resolve to air stay in ITEMS and the file, but
                // never match a rendered item.
                Identifier key = Identifier.tryParse(id);
                Item it = key == null ? null : BuiltInRegistries.ITEM.getValue(key);
                if (it != null && it != Items.AIR) m.put(it, v);
            });
            byItem = m;
            dirty = false;
        }
        return byItem.get(item);
    }

    /** The item behind a render state, item entity or stack. */
    private static Item itemOf(Object o) {
        if (o instanceof Tagged t) return t.noway$item();
        if (o instanceof ItemEntity e) return e.getItem().getItem();
        if (o instanceof ItemStack s) return s.getItem();
        return null;
    }

    /** The item's own value for key, or the global one; overrides are ignored while the item is switched off. */
    private static int get(Object o, String key) {
        Map<String, Integer> own = ownOf(itemOf(o));
        // Any "off" key hides every override of the item, so all values fall back to the global
        // ones.
        Integer v = own == null || own.containsKey("off") ? null : own.get(key);
        return v != null ? v : global(key);
    }

    /** Whether the module applies to this state: module on, and not handled elsewhere. */
    private static boolean on(Object state) {
        Modules.Module m = M;
        return m != null && m.active() && !ItemPhysics.elsewhere(state);
    }

    /** The value clamped to min..max percent, as a multiplier. */
    private static float pct(Object o, String label, int min, int max) {
        // Clamps whichever value applies, stored or global. For example, 150 gives 1.5.
        return Math.max(min, Math.min(max, get(o, label))) / 100f;
    }

    /** Ground-model size multiplier; 1 when the module doesn't apply. */
    public static float size(Object state) { return on(state) ? pct(state, KEYS[0], 25, 400) : 1f; }

    /** Ground spin multiplier; 0 stops the spin. */
    public static float spin(Object state) { return on(state) ? pct(state, "Spin speed", 0, 500) : 1f; }

    /** Bob-amplitude multiplier. */
    public static float bobHeight(Object state) { return on(state) ? pct(state, "Bob height", 0, 300) : 1f; }

    /** The bob clock divided by the bob speed multiplier; a speed of 0 freezes the bob. */
    public static float bobTime(Object state, float vanilla) {
        float k = on(state) ? pct(state, "Bob speed", 0, 300) : 1f;
        // The guard keeps a speed of 0 from dividing by zero. For example, a vanilla clock of 30
        // at 200 % gives 15.
        return k <= 0f ? Float.MAX_VALUE : vanilla / k;
    }

    /** Whether a stack renders as a single model. */
    public static boolean single(Object state) { return on(state) && get(state, KEYS[6]) != 0; }

    /** Height of the ground model's centre, from the bob height and size multipliers. */
    public static double floatCenter(Object state) {
        // With both multipliers at 1 the centre sits at 0.0625 + 0.1 + 0.1375 = 0.3.
        return 0.0625 + 0.1 * bobHeight(state) + 0.1375 * size(state);
    }

    // ---- in hand ---------------------------------------------------------------------

    private static boolean handOn() { Modules.Module m = M; return m != null && m.active(); }

    /** Moves the held item by its hand offset, mirrored on X when it is held on the left side. */
    public static void moveHand(PoseStack pose, AbstractClientPlayer player, InteractionHand hand, ItemStack stack) {
        if (!handOn()) return;
        int x = get(stack, "Hand X"), y = get(stack, "Hand Y"), z = get(stack, "Hand Z");
        if (x == 0 && y == 0 && z == 0) return;
        // True when the item is on the right side: the main hand of a right-handed player or the
        // off hand of a left-handed one.
        boolean right = (hand == InteractionHand.MAIN_HAND)
            == (player.getMainArm() == HumanoidArm.RIGHT);
        // Offsets are hundredths of a block, so Hand X 50 moves 0.5. Z is negated.
        pose.translate((right ? x : -x) / 100f, y / 100f, -z / 100f);
    }

    /** Hand size multiplier for the stack. */
    public static float handSize(ItemStack stack) {
        return handOn() ? pct(stack, "Hand size", 25, 200) : 1f;
    }

    // ---- any view (hotbar, offhand, inventory slots) -----------------------------------

    /** Whether the item has a non-identity transform for this view. */
    public static boolean transformed(Item item, ItemDisplayContext view) {
        Map<String, Integer> own = viewValues(item);
        if (own == null) return false;
        // GUI size only counts for the inventory view.
        if (view == ItemDisplayContext.GUI && own.getOrDefault(KEYS[2], 100) != 100) return true;
        String p = view.getSerializedName() + ":";
        for (String f : FIELDS) {
            boolean scale = f.equals("scale");
            // A stored field at its identity value (scale 100, others 0) does not count.
            if (own.containsKey(p + f) && own.get(p + f) != (scale ? 100 : 0)) return true;
        }
        return false;
    }

    /** Whether the item's inventory transform grows it past full size, rotates it or moves it. */
    public static boolean guiOversized(Item item) {
        Map<String, Integer> own = viewValues(item);
        if (own == null) return false;
        // This compares the product of two percentages against 100 × 100. For example, gui:scale
        // 120 with GUI size 90 gives 10800, which is oversized, while both at 100 give exactly
        // 10000, which is not.
        if (own.getOrDefault("gui:scale", 100) * own.getOrDefault(KEYS[2], 100) > 10000) return true;
        for (String f : FIELDS)
            if (!f.equals("scale") && own.getOrDefault("gui:" + f, 0) != 0) return true;
        return false;
    }

    /** The item's overrides while the module is on and the item isn't switched off; null otherwise. */
    private static Map<String, Integer> viewValues(Item item) {
        if (!handOn() || item == null) return null;
        Map<String, Integer> own = ownOf(item);
        return own == null || own.containsKey("off") ? null : own;
    }

    /** Counts changes to the overrides. */
    public static int stamp() { return stamp; }
    private static int stamp;

    /** Applies the view's offset, then rotation, then scale; the inventory view scales about
     *  the slot centre and also takes the GUI size. */
    public static void layerTransform(Item item, ItemDisplayContext view,
                                      com.mojang.blaze3d.vertex.PoseStack.Pose pose) {
        Map<String, Integer> own = viewValues(item);
        if (own == null) return;
        String p = view.getSerializedName() + ":";
        // The offset comes first so it is neither rotated nor scaled. The GUI size multiplies in,
        // so gui:scale 150 with GUI size 80 gives s = 1.2.
        float s = own.getOrDefault(p + "scale", 100) / 100f;
        if (view == ItemDisplayContext.GUI) s *= own.getOrDefault(KEYS[2], 100) / 100f;
        int rx = own.getOrDefault(p + "rx", 0), ry = own.getOrDefault(p + "ry", 0), rz = own.getOrDefault(p + "rz", 0);
        int tx = own.getOrDefault(p + "tx", 0), ty = own.getOrDefault(p + "ty", 0), tz = own.getOrDefault(p + "tz", 0);
        if (tx != 0 || ty != 0 || tz != 0)
            pose.translate(tx / 100f, ty / 100f, tz / 100f); // slider range: -1..1 blocks
        if (rx != 0 || ry != 0 || rz != 0)
            pose.rotate(new Quaternionf().rotationXYZ(
                (float) Math.toRadians(rx), (float) Math.toRadians(ry), (float) Math.toRadians(rz)));
        if (s == 1f) return;
        if (view == ItemDisplayContext.GUI) {
            // Scaling about (0.5, 0.5, 0.5) keeps the item centred in its slot instead of growing
            // from a corner.
            pose.translate(0.5f, 0.5f, 0.5f);
            pose.scale(s, s, s);
            pose.translate(-0.5f, -0.5f, -0.5f);
        } else {
            pose.scale(s, s, s);
        }
    }
}
