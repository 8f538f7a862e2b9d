// Stand-in for Fabric API: only what the mod calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Mod key mappings. A mapping registered while the game's options exist is appended to their
 * list of mappings right away; options created later can append {@link #getModdedKeyMappings()}.
 */
public final class KeyMappingHelper {
    private static final List<KeyMapping> MODDED = new ArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (MODDED.contains(mapping)) throw new IllegalArgumentException("Key mapping registered twice");
        MODDED.add(mapping);
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.options != null) {
            KeyMapping[] old = mc.options.keyMappings;
            KeyMapping[] all = Arrays.copyOf(old, old.length + 1);
            all[old.length] = mapping;
            mc.options.keyMappings = all;
        }
        return mapping;
    }

    /** The registered mod mappings in registration order (read by Options). */
    public static List<KeyMapping> getModdedKeyMappings() {
        return Collections.unmodifiableList(MODDED);
    }
}
