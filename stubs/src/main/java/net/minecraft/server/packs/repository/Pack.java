// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

/** A pack that was found: where it is and how to open it. */
public class Pack {
    private final PackLocationInfo location;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, PackSelectionConfig selectionConfig) {
        this.location = location;
    }

    /** A pack when it has a readable pack.mcmeta with a "pack" section, else null. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
                                         PackSelectionConfig selectionConfig) {
        try (PackResources pack = resources.openPrimary(location)) {
            IoSupplier<InputStream> meta = pack.getRootResource("pack.mcmeta");
            if (meta == null) return null;
            JsonElement root;
            try (Reader r = new InputStreamReader(meta.get(), StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(r);
            }
            // Checks only for a "pack" key; the game reads the description and pack format and
            // keeps them, along with the resources and selection config that this stub drops.
            if (!root.isJsonObject() || !root.getAsJsonObject().has("pack")) return null;
            return new Pack(location, resources, selectionConfig);
        } catch (Exception e) {
            return null;
        }
    }

    public String getId() {
        return location.id();
    }

    /** Opens the files of a pack. */
    @FunctionalInterface
    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }

    public enum Position {
        TOP
    }
}
