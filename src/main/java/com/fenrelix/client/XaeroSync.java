package com.fenrelix.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * A writer for Xaero Minimap waypoint files. Our waypoints go into a dedicated Xaero waypoint
 * set called "Noway" per server, so Xaero's own loader picks them up. Every write rewrites only
 * the lines in the Noway set and leaves every other set untouched.
 */
public final class XaeroSync {
    private XaeroSync() {}

    private static final String SET = "Noway";

    // Xaero's 16 fixed waypoint colours (indices 0..15) and their RGB values.
    private static final int[] XAERO = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF };

    /** Index of the nearest of Xaero's 16 colours to an RGB value. */
    private static int nearest(int rgb) {
        // Squared RGB distance; on a tie the lower index is kept.
        int best = 15; long bd = Long.MAX_VALUE;
        for (int i = 0; i < XAERO.length; i++) {
            long dr = ((rgb >> 16) & 255) - ((XAERO[i] >> 16) & 255);
            long dg = ((rgb >> 8) & 255) - ((XAERO[i] >> 8) & 255);
            long db = (rgb & 255) - (XAERO[i] & 255);
            long d = dr * dr + dg * dg + db * db;
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    /** Xaero's per-dimension folder name: overworld dim%0, nether dim%-1, end dim%1, others from the id. */
    static String dimDir(String dim) {
        return switch (dim) {
            case "minecraft:overworld" -> "dim%0";
            case "minecraft:the_nether" -> "dim%-1";
            case "minecraft:the_end" -> "dim%1";
            // Other dimensions: ':' becomes '$' and runs of other characters become '_', e.g.
            // "mymod:sky-lands" gives "dim%mymod$sky_lands".
            default -> "dim%" + dim.replace(':', '$').replaceAll("[^a-zA-Z0-9_$]+", "_");
        };
    }

    private static Path worldDir(Minecraft mc) {
        ServerData sd = mc.getCurrentServer();
        if (sd == null) return null;
        Path root = FabricLoader.getInstance().getGameDir().resolve("xaero").resolve("minimap");
        // ':' in the address becomes '_', e.g. "host:25566" looks for "Multiplayer_host_25566".
        String ip = sd.ip.replace(':', '_');
        Path exact = root.resolve("Multiplayer_" + ip);
        if (Files.isDirectory(exact)) return exact;
        // fallback: any server folder for the same host
        try (Stream<Path> s = Files.list(root)) {
            for (Path p : (Iterable<Path>) s::iterator)
                if (Files.isDirectory(p) && p.getFileName().toString().startsWith("Multiplayer_" + ip.split("_")[0]))
                    return p;
        } catch (Exception ignored) {}
        return exact; // will be created
    }

    private static Path file(Path world, String dim) throws Exception {
        Path d = world.resolve(dimDir(dim));
        Files.createDirectories(d);
        // Prefers mw$default_1.txt, then the first .txt in listing order, else the default name
        // for a new file.
        Path def = d.resolve("mw$default_1.txt");
        if (Files.exists(def)) return def;
        try (Stream<Path> s = Files.list(d)) {
            for (Path p : (Iterable<Path>) s::iterator)
                if (p.getFileName().toString().endsWith(".txt")) return p;
        }
        return def;
    }

    /**
     * ':' separates fields and a newline would end the record, so both become spaces.
     */
    private static String safe(String s) { return s.replace(':', ' ').replace('\n', ' ').trim(); }

    /**
     * Regenerate Xaero's waypoint files for every dimension that has waypoints.
     * No-op unless the mod is loaded and the module and its flag are on.
     */
    public static void sync(Minecraft mc) {
        Modules.Module m = Modules.byId("waypoints");
        if (!m.active() || !m.flag("xaero") || !FabricLoader.getInstance().isModLoaded("xaerominimap")) return;
        Path world = worldDir(mc); if (world == null) return;

        // every dimension that has one of our waypoints, plus the current one (so a cleared dim empties)
        List<String> dims = new ArrayList<>();
        for (Waypoints.Wp w : Waypoints.LIST) if (!dims.contains(w.dim)) dims.add(w.dim);
        // The current dimension is included even without waypoints so its file loses our stale
        // set.
        if (mc.level != null) { String d = mc.level.dimension().identifier().toString(); if (!dims.contains(d)) dims.add(d); }

        for (String dim : dims) {
            try {
                Path f = file(world, dim);
                List<String> keep = new ArrayList<>();
                // preserve the declared sets and every waypoint outside our set
                List<String> sets = new ArrayList<>(List.of("gui.xaero_default"));
                if (Files.exists(f)) {
                    for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                        if (line.startsWith("sets:")) {
                            // Union of every declared set, with gui.xaero_default always first.
                            for (String s : line.substring(5).split(":")) if (!s.isEmpty() && !sets.contains(s)) sets.add(s);
                            continue;
                        }
                        if (line.startsWith("#") || line.isBlank()) continue;
                        String[] p = line.split(":");
                        // Field 9 is the set name, per the header written below.
                        if (p.length > 9 && p[9].equals(SET)) continue; // drop our old set - we rewrite it
                        keep.add(line);
                    }
                }
                List<String> mine = new ArrayList<>();
                for (Waypoints.Wp w : Waypoints.LIST) {
                    if (!w.dim.equals(dim)) continue;
                    String name = safe(w.name); if (name.isEmpty()) name = "Waypoint";
                    // Initials are the uppercased first character; type 1 marks names starting
                    // with "Death ".
                    mine.add("waypoint:" + name + ":" + name.substring(0, 1).toUpperCase() + ":" + w.x + ":" + w.y + ":" + w.z
                            + ":" + nearest(w.rgb) + ":false:" + (name.startsWith("Death ") ? 1 : 0)
                            + ":" + SET + ":false:0:0:false");
                }
                if (mine.isEmpty() && !Files.exists(f)) continue; // nothing of ours, no user file → leave no trace
                if (!mine.isEmpty() && !sets.contains(SET)) sets.add(SET);
                List<String> out = new ArrayList<>();
                out.add("sets:" + String.join(":", sets));
                out.add("#");
                out.add("#waypoint:name:initials:x:y:z:color:disabled:type:set:rotate_on_tp:tp_yaw:visibility_type:destination");
                out.add("#");
                out.addAll(keep);
                out.addAll(mine);
                Files.write(f, out, StandardCharsets.UTF_8);
            } catch (Exception ignored) {}
        }
    }
}
