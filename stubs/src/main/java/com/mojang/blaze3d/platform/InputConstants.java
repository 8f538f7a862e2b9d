// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Key codes (the GLFW values) and the Key objects key mappings are bound to. */
public class InputConstants {
    public static final int KEY_F = 70;
    public static final int KEY_R = 82;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_PAGEUP = 266;
    public static final int KEY_PAGEDOWN = 267;
    public static final int KEY_NUMPADENTER = 335;

    private InputConstants() {}

    /** Looks a key up by its save name ("key.keyboard.a", "key.mouse.left", "key.keyboard.65"). */
    public static Key getKey(String name) {
        Key known = Key.BY_NAME.get(name);
        if (known != null) return known;
        try {
            if (name.startsWith("key.keyboard.")) {
                String suffix = name.substring("key.keyboard.".length());
                for (Map.Entry<Integer, String[]> e : KEYBOARD.entrySet())
                    if (e.getValue()[0].equals(suffix)) return Type.KEYSYM.getOrCreate(e.getKey());
                return Type.KEYSYM.getOrCreate(Integer.parseInt(suffix));
            }
            if (name.startsWith("key.mouse.")) {
                String suffix = name.substring("key.mouse.".length());
                return Type.MOUSE.getOrCreate(switch (suffix) {
                    case "left" -> 0;
                    case "right" -> 1;
                    case "middle" -> 2;
                    default -> Integer.parseInt(suffix) - 1;
                });
            }
            if (name.startsWith("scancode.")) return Type.SCANCODE.getOrCreate(Integer.parseInt(name.substring(9)));
        } catch (NumberFormatException ignored) {
            // not a key name
        }
        return UNKNOWN;
    }

    public static Key getKey(KeyEvent event) {
        return event.key() == -1 ? Type.SCANCODE.getOrCreate(event.scancode()) : Type.KEYSYM.getOrCreate(event.key());
    }

    /** Asks the window's table of held keys. */
    public static boolean isKeyDown(Window window, int key) {
        return window != null && window.isKeyPressed(key);
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            Key key = keys.get(value);
            if (key == null) {
                key = new Key(nameOf(this, value), this, value);
                keys.put(value, key);
            }
            return key;
        }
    }

    public static final class Key {
        private static final Map<String, Key> BY_NAME = new HashMap<>();

        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
            BY_NAME.put(name, this);
        }

        public Type getType() { return type; }

        public int getValue() { return value; }

        public String getName() { return name; }

        /**
         * Gives plain English labels, unlike the game, which gives translatable names or the
         * keyboard layout's name.
         */
        public Component getDisplayName() { return Component.literal(labelOf(this)); }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() { return type.hashCode() * 31 + value; }

        @Override
        public String toString() { return name; }
    }

    // ---- names and labels ----

    private static final Map<Integer, String[]> KEYBOARD = new HashMap<>();

    private static void k(int code, String name, String label) {
        KEYBOARD.put(code, new String[] {name, label});
    }

    static {
        for (char c = 'a'; c <= 'z'; c++) k(c - 'a' + 65, String.valueOf(c), String.valueOf(Character.toUpperCase(c)));
        for (int d = 0; d <= 9; d++) {
            k(48 + d, String.valueOf(d), String.valueOf(d));
            k(320 + d, "keypad." + d, "Keypad " + d);
        }
        for (int f = 1; f <= 25; f++) k(289 + f, "f" + f, "F" + f);
        k(-1, "unknown", "Not Bound");
        k(32, "space", "Space");
        k(39, "apostrophe", "'");
        k(44, "comma", ",");
        k(45, "minus", "-");
        k(46, "period", ".");
        k(47, "slash", "/");
        k(59, "semicolon", ";");
        k(61, "equal", "=");
        k(91, "left.bracket", "[");
        k(92, "backslash", "\\");
        k(93, "right.bracket", "]");
        k(96, "grave.accent", "`");
        k(256, "escape", "Escape");
        k(257, "enter", "Enter");
        k(258, "tab", "Tab");
        k(259, "backspace", "Backspace");
        k(260, "insert", "Insert");
        k(261, "delete", "Delete");
        k(262, "right", "Right Arrow");
        k(263, "left", "Left Arrow");
        k(264, "down", "Down Arrow");
        k(265, "up", "Up Arrow");
        k(266, "page.up", "Page Up");
        k(267, "page.down", "Page Down");
        k(268, "home", "Home");
        k(269, "end", "End");
        k(280, "caps.lock", "Caps Lock");
        k(281, "scroll.lock", "Scroll Lock");
        k(282, "num.lock", "Num Lock");
        k(283, "print.screen", "Print Screen");
        k(284, "pause", "Pause");
        k(330, "keypad.decimal", "Keypad .");
        k(331, "keypad.divide", "Keypad /");
        k(332, "keypad.multiply", "Keypad *");
        k(333, "keypad.subtract", "Keypad -");
        k(334, "keypad.add", "Keypad +");
        k(335, "keypad.enter", "Keypad Enter");
        k(336, "keypad.equal", "Keypad =");
        k(340, "left.shift", "Left Shift");
        k(341, "left.control", "Left Control");
        k(342, "left.alt", "Left Alt");
        k(343, "left.win", "Left Win");
        k(344, "right.shift", "Right Shift");
        k(345, "right.control", "Right Control");
        k(346, "right.alt", "Right Alt");
        k(347, "right.win", "Right Win");
        k(348, "menu", "Menu");
    }

    // Declared after the name table, which it needs.
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private static String nameOf(Type type, int value) {
        return switch (type) {
            case KEYSYM -> {
                String[] e = KEYBOARD.get(value);
                yield "key.keyboard." + (e != null ? e[0] : String.valueOf(value));
            }
            case SCANCODE -> "scancode." + value;
            case MOUSE -> switch (value) {
                case 0 -> "key.mouse.left";
                case 1 -> "key.mouse.right";
                case 2 -> "key.mouse.middle";
                default -> "key.mouse." + (value + 1);
            };
        };
    }

    private static String labelOf(Key key) {
        return switch (key.type) {
            case KEYSYM -> {
                String[] e = KEYBOARD.get(key.value);
                yield e != null ? e[1] : "Key " + key.value;
            }
            case SCANCODE -> "Scancode " + key.value;
            case MOUSE -> switch (key.value) {
                case 0 -> "Left Button";
                case 1 -> "Right Button";
                case 2 -> "Middle Button";
                default -> "Button " + (key.value + 1);
            };
        };
    }
}
