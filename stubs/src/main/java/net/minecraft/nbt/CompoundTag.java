// Stand-in for the game: only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Named values (ints, shorts, longs, strings, arrays, nested compounds), written in the NBT binary form. */
public class CompoundTag {
    private static final int END = 0, SHORT = 2, INT = 3, LONG = 4, BYTE_ARRAY = 7, STRING = 8, COMPOUND = 10,
            INT_ARRAY = 11;

    private final Map<String, Object> tags = new LinkedHashMap<>();

    public void putShort(String key, short value) {
        tags.put(key, value);
    }

    public void putInt(String key, int value) {
        tags.put(key, value);
    }

    public void putLong(String key, long value) {
        tags.put(key, value);
    }

    public void putString(String key, String value) {
        tags.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        tags.put(key, value);
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, value);
    }

    public void put(String key, CompoundTag value) {
        tags.put(key, value);
    }

    /** The body of the compound: each entry as type, name, payload, then an end byte. */
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : tags.entrySet()) {
            Object v = e.getValue();
            out.writeByte(typeOf(v));
            out.writeUTF(e.getKey());
            if (v instanceof Short s) {
                out.writeShort(s);
            } else if (v instanceof Integer i) {
                out.writeInt(i);
            } else if (v instanceof Long l) {
                out.writeLong(l);
            } else if (v instanceof String s) {
                out.writeUTF(s);
            } else if (v instanceof byte[] b) {
                out.writeInt(b.length);
                out.write(b);
            } else if (v instanceof int[] a) {
                out.writeInt(a.length);
                for (int i : a) out.writeInt(i);
            } else if (v instanceof CompoundTag c) {
                c.write(out);
            }
        }
        out.writeByte(END);
    }

    private static int typeOf(Object v) {
        if (v instanceof Short) return SHORT;
        if (v instanceof Integer) return INT;
        if (v instanceof Long) return LONG;
        if (v instanceof String) return STRING;
        if (v instanceof byte[]) return BYTE_ARRAY;
        if (v instanceof int[]) return INT_ARRAY;
        return COMPOUND;
    }

    @Override
    public String toString() {
        // Prints the map form {key=value}, unlike the game, which prints SNBT with type suffixes.
        return tags.toString();
    }
}
