// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named action bound to a key, with its held state and a count of unconsumed presses. */
public class KeyMapping {
    /** Every mapping by name, in creation order. */
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    /** Mappings by the key they are bound to; rebuilt by resetMapping(). */
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        ALL.put(name, this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    // ---- the registry ----

    /** A press of the key: every mapping on it counts one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.setDown(down);
    }

    /** Rebuilds the key lookup after keys were changed. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping m : ALL.values()) MAP.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) m.release();
    }

    // ---- state ----

    public boolean isDown() { return isDown; }

    public void setDown(boolean down) { this.isDown = down; }

    /** Uses up one press; false when there is none left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    protected void release() {
        clickCount = 0;
        setDown(false);
    }

    // ---- binding ----

    public String getName() { return name; }

    public Category getCategory() { return category; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }

    public String saveString() { return key.getName(); }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    public boolean matches(KeyEvent event) {
        return event.key() == InputConstants.UNKNOWN.getValue()
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == event.scancode()
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key();
    }

    /** The group a mapping is listed under in the controls screen. */
    public record Category(Identifier id) {
        private static final List<Category> SORT_ORDER = new ArrayList<>();

        public static final Category MOVEMENT = register(Identifier.fromNamespaceAndPath("minecraft", "movement"));
        public static final Category GAMEPLAY = register(Identifier.fromNamespaceAndPath("minecraft", "gameplay"));
        public static final Category INVENTORY = register(Identifier.fromNamespaceAndPath("minecraft", "inventory"));
        public static final Category MULTIPLAYER = register(Identifier.fromNamespaceAndPath("minecraft", "multiplayer"));
        public static final Category MISC = register(Identifier.fromNamespaceAndPath("minecraft", "misc"));

        /** Registers a category; registering the same id again gives the existing one. */
        public static Category register(Identifier id) {
            // The game throws on an id that is registered twice, where this gives back the
            // existing category.
            for (Category c : SORT_ORDER) if (c.id.equals(id)) return c;
            Category c = new Category(id);
            SORT_ORDER.add(c);
            return c;
        }

        public Component label() {
            return Component.translatable("key.category." + id.getNamespace() + "." + id.getPath());
        }
    }
}
