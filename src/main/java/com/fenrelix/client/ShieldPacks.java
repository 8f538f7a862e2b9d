package com.fenrelix.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * The cosmetic shield designs as selectable resource packs: each design is its own Fabric
 * built-in pack, and switching is real pack selection followed by the game's normal pack
 * reload. Ownership and coins are read from noway-emotes.json; a buy click writes a
 * request to noway-buy.json.
 */
public final class ShieldPacks {
    private ShieldPacks() {}

    /** designId, display name, one-line description, price */
    public static final List<Design> ALL = List.of(
            new Design("noway", "No Way", "Cube logo on dark violet", 0),
            new Design("heart", "Heart", "A pink heart on black", 500),
            new Design("void", "Void", "Black, one white line", 800),
            new Design("frost", "Frost", "Ice crystal on deep blue", 15000),
            new Design("blossom", "Blossom", "Cherry blossom on dark rose", 15000),
            new Design("sun", "Sun", "Golden sun on amber", 20000),
            new Design("luna", "Luna", "Crescent moon and stars", 20000));
    public record Design(String id, String name, String desc, int price) {}

    private static final Path OWNED =
            FabricLoader.getInstance().getConfigDir().resolve("noway-emotes.json");
    private static final Path BUY =
            FabricLoader.getInstance().getConfigDir().resolve("noway-buy.json");

    private static JsonObject owned() {
        // A missing or unparsable file reads as an empty object: 0 coins and nothing owned.
        try { return JsonParser.parseString(Files.readString(OWNED)).getAsJsonObject(); }
        catch (Exception e) { return new JsonObject(); }
    }

    public static int coins() {
        JsonObject o = owned();
        return o.has("coins") ? o.get("coins").getAsInt() : 0;
    }

    public static boolean has(Design d) {
        if (d.price() == 0) return true;
        try {
            // A missing "owned" array throws inside the loop and lands in the catch as false.
            for (var e : owned().getAsJsonArray("owned"))
                if (e.getAsString().equals("shield-" + d.id())) return true;
            return false;
        } catch (Exception e) { return false; }
    }

    /** Writes a purchase request for the design to the buy file; failures are ignored. */
    public static void buy(Design d) {
        // Each click overwrites the file, so only the latest request is kept.
        try { Files.writeString(BUY, "{\"id\":\"shield-" + d.id() + "\"}"); } catch (Exception ignored) {}
    }

    /** Registers every design as a built-in pack. */
    public static void register() {
        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer("noway");
        // Without the "noway" mod container no shield pack is registered.
        if (mod.isEmpty()) return;
        for (Design d : ALL)
            ResourceLoader.registerBuiltinPack(
                    Identifier.fromNamespaceAndPath("noway", "noway_shield_" + d.id()),
                    mod.get(), Component.literal("No Way shield: " + d.name()), PackActivationType.NORMAL);
    }

    /** True for our shield pack ids. */
    private static boolean isOurs(String packId) { return packId.contains("noway_shield_"); }

    /** The selected design id, or null, read straight from the live pack selection. */
    public static String current() {
        PackRepository repo = Minecraft.getInstance().getResourcePackRepository();
        for (String sel : repo.getSelectedIds()) if (isOurs(sel))
            for (Design d : ALL) if (sel.endsWith("noway_shield_" + d.id())) return d.id();
        return null;
    }

    /** Re-entrancy guard: set while a pack reload started here is still running. */
    public static volatile boolean busy;

    /** Activate a design's pack (null = none of ours), owned designs only. Persists by
     *  living in the options like any selected pack. */
    public static void select(String designId) {
        Minecraft mc = Minecraft.getInstance();
        if (busy) return; // a change is already mid-reload
        // Owned-only rule. An unknown design id is not caught here and stops below when no pack
        // matches.
        if (designId != null) for (Design d : ALL) if (d.id().equals(designId) && !has(d)) return;
        PackRepository repo = mc.getResourcePackRepository();
        List<String> sel = new ArrayList<>(repo.getSelectedIds());
        // All of ours are removed first, so at most one shield pack is ever selected.
        sel.removeIf(ShieldPacks::isOurs);
        if (designId != null) {
            String found = null;
            for (String id : repo.getAvailableIds())
                if (id.endsWith("noway_shield_" + designId)) found = id;
            if (found == null) return; // registration should make this unreachable
            sel.add(found);
        }
        repo.setSelected(sel);
        // Writing the selection into the options is what makes it survive restarts.
        mc.options.updateResourcePacks(repo);
        busy = true;
        // busy is cleared when the reload finishes, whether it succeeded or failed.
        mc.reloadResourcePacks().whenComplete((v, e) -> busy = false);
    }
}
