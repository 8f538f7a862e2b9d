/*
 * Builds a resource pack that mixes chosen textures from the user's other packs. A background scan
 * reads each folder or zip in the resource pack directory and copies the files named by each Area,
 * with any .mcmeta beside them, into a library under the config folder. The library has one folder
 * per area and style, and each style folder holds a style.json with its name and source.
 * Selection, favourites and presets live in static maps and are written to a JSON config whenever
 * they change. apply rebuilds the pack's assets from the selected library folders, then switches
 * the pack in the repository and reloads resources. load must run before the state is read; it
 * runs once and scans automatically when no library exists yet.
 */
package com.fenrelix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texture Studio: mix and match the visuals of different texture packs.
 *
 * Your packs stay untouched, they are only read. A scan copies the matching
 * files into the Studio library, then you pick one style per area: crystals,
 * swords, golden apples... The mix is written to the "noway_texture_studio"
 * folder in your resource pack folder and reloaded.
 */
public final class TextureStudio {

    private TextureStudio() {}

    private static final Logger LOG = LoggerFactory.getLogger("Noway");
    static final String PACK_DIR = "noway_texture_studio";
    /**
     * The id that apply looks for in the repository's selected and available ids; it must match
     * the name the repository gives the folder PACK_DIR.
     */
    static final String PACK_ID = "file/" + PACK_DIR;
    static final String DEFAULT = "default";
    static final String MODULE = "texturestudio";

    private static final Path ROOT = FabricLoader.getInstance().getConfigDir().resolve("noway-texture-studio");
    private static final Path LIB = ROOT.resolve("library");
    private static final Path CFG = FabricLoader.getInstance().getConfigDir().resolve("noway-texture-studio.json");
    /**
     * Area file paths, library paths and the wanted names in scanPack are all relative to this
     * prefix.
     */
    private static final String TEX = "assets/minecraft/textures/";
    // each file comes with its animation data when it has some
    private static final String[] EXT = {"", ".mcmeta"};

    /**
     * files are paths relative to TEX; preview is the file shown in the studio, always the first
     * of files when built through area(...).
     */
    public record Area(String id, String name, List<String> files, String preview) {}

    public static final List<Area> AREAS = List.of(
            area("crystals", "Crystals", "item/end_crystal.png", "entity/end_crystal/end_crystal.png", "entity/end_crystal/end_crystal_beam.png"),
            area("pearls", "Pearls", "item/ender_pearl.png"),
            area("webs", "Webs", "block/cobweb.png"),
            area("totems", "Totems", "item/totem_of_undying.png"),
            area("obsidian", "Obsidian", "block/obsidian.png", "block/crying_obsidian.png"),
            area("glowstone", "Glowstone", "block/glowstone.png"),
            area("anchors", "Anchors", "block/respawn_anchor_top.png", "block/respawn_anchor_top_off.png",
                    "block/respawn_anchor_bottom.png", "block/respawn_anchor_side0.png", "block/respawn_anchor_side1.png",
                    "block/respawn_anchor_side2.png", "block/respawn_anchor_side3.png", "block/respawn_anchor_side4.png"),
            area("swords", "Swords", "item/diamond_sword.png", "item/netherite_sword.png", "item/iron_sword.png"),
            area("axes", "Axes", "item/diamond_axe.png", "item/netherite_axe.png", "item/iron_axe.png"),
            area("pickaxes", "Pickaxes", "item/diamond_pickaxe.png", "item/netherite_pickaxe.png", "item/iron_pickaxe.png"),
            area("apples", "Apples", "item/golden_apple.png", "item/enchanted_golden_apple.png"),
            area("xp", "XP Bottles", "item/experience_bottle.png"),
            area("bows", "Bows", "item/bow.png", "item/bow_pulling_0.png", "item/bow_pulling_1.png", "item/bow_pulling_2.png"),
            area("elytra", "Elytra", "item/elytra.png", "entity/elytra.png"),
            area("fireworks", "Fireworks", "item/firework_rocket.png")
    );

    /**
     * Needs at least one file, because files[0] becomes the preview.
     */
    private static Area area(String id, String name, String... files) {
        return new Area(id, name, List.of(files), files[0]);
    }

    /**
     * Linear search over AREAS; returns null for an unknown id, and every caller checks for that.
     */
    static Area area(String id) {
        for (Area a : AREAS) if (a.id().equals(id)) return a;
        return null;
    }

    /**
     * One imported look for one area, backed by the library folder LIB/area/id.
     */
    public static final class Style {
        public final String area;
        public final String id;
        public final String name;
        public final String source;
        final Path dir;
        Identifier tex;     // preview texture, registered on demand
        int texW = 16;      // animated textures stack their frames: frame 0 is TOP square
        int texH = 16;
        /**
         * Set once a preview load has been attempted, so a missing or broken file is not read
         * again on every call; releasePreviews clears it.
         */
        boolean texTried;

        Style(String area, String id, String name, String source, Path dir) {
            this.area = area; this.id = id; this.name = name; this.source = source; this.dir = dir;
        }

        /**
         * "area/id" is the form stored in FAV and used as the preview texture's label.
         */
        String key() { return area + "/" + id; }
    }

    /**
     * Area id to its styles, rebuilt by readLibrary and kept sorted by sortAll with favourites
     * first.
     */
    private static final Map<String, List<Style>> STYLES = new HashMap<>();
    private static final Map<String, String> SEL = new LinkedHashMap<>();      // area -> style id
    private static final Set<String> FAV = new LinkedHashSet<>();              // "area/style"
    /**
     * Preset name to a copy of SEL; insertion order is kept and written out by save in that order.
     */
    private static final Map<String, Map<String, String>> PRESETS = new LinkedHashMap<>();

    private static boolean loaded;
    /**
     * Set just before the resource reload starts and cleared in its completion callback; apply
     * returns early while it is set.
     */
    public static volatile boolean busy;       // writing + reloading packs
    public static volatile boolean scanning;
    public static volatile String status = "";
    static boolean dirty;                      // selection changed, pack not written yet
    /**
     * Null until the first tick records the module state, so that first tick never triggers apply.
     */
    private static Boolean wasOn;

    /**
     * Synchronized and guarded by loaded, so the config and library are read only once. first is
     * computed before any scan could create LIB, so a missing library leads to one automatic scan.
     */
    static synchronized void load() {
        if (loaded) return;
        loaded = true;
        readCfg();
        boolean first = !Files.isDirectory(LIB);
        readLibrary();
        if (first) rescan();
    }

    // ---------- state ----------

    static List<Style> styles(String area) {
        // An unknown area gives an empty list rather than null.
        return STYLES.getOrDefault(area, List.of());
    }

    static Style style(String area, String id) {
        for (Style s : styles(area)) if (s.id.equals(id)) return s;
        return null;
    }

    /** "default" means untouched. */
    static String selected(String area) {
        return SEL.getOrDefault(area, DEFAULT);
    }

    /**
     * select never stores "default", so an entry here means an area that will really be replaced.
     */
    static boolean anySelected() {
        return !SEL.isEmpty();
    }

    static int styleCount() {
        int n = 0;
        for (List<Style> l : STYLES.values()) n += l.size();
        return n;
    }

    static boolean fav(Style s) {
        return FAV.contains(s.key());
    }

    static Map<String, Map<String, String>> presets() {
        return PRESETS;
    }

    /**
     * Only the selection and config change here; the pack on disk stays as it is until apply runs,
     * which is what dirty records.
     */
    static void select(String area, String styleId) {
        if (styleId == null || styleId.equals(DEFAULT)) SEL.remove(area);
        else SEL.put(area, styleId);
        dirty = true;
        status = "Click APPLY to load your mix.";
        save();
    }

    static void toggleFav(Style s) {
        // remove returns false when the key was absent, so one call either removes or adds; the
        // resort moves the style to or from the top.
        if (!FAV.remove(s.key())) FAV.add(s.key());
        sortAll();
        save();
    }

    /**
     * With SEL empty, apply sees nothing to turn on and removes the pack.
     */
    static void resetAll() {
        SEL.clear();
        save();
        apply();
    }

    static String savePreset() {
        if (SEL.isEmpty()) {
            status = "Choose a style first, then save it as a preset.";
            return null;
        }
        // Finds the first unused number: with "Preset 1" and "Preset 3" present, n stops at 2.
        int n = 1;
        while (PRESETS.containsKey("Preset " + n)) n++;
        String name = "Preset " + n;
        // A copy, so later selections do not change the stored preset.
        PRESETS.put(name, new LinkedHashMap<>(SEL));
        status = name + " saved.";
        save();
        return name;
    }

    /**
     * Replaces the whole selection and applies it at once; an unknown name does nothing.
     */
    static void loadPreset(String name) {
        Map<String, String> p = PRESETS.get(name);
        if (p == null) return;
        SEL.clear();
        SEL.putAll(p);
        save();
        apply();
    }

    static void deletePreset(String name) {
        if (PRESETS.remove(name) != null) {
            status = name + " removed.";
            save();
        }
    }

    // ---------- persistence ----------

    private static JsonObject readJson(Path p) {
        // A missing file, invalid JSON or a non-object top level all give null.
        try {
            return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static void readCfg() {
        JsonObject j = readJson(CFG);
        // A missing or unreadable config leaves the current state untouched.
        if (j == null) return;
        SEL.clear();
        FAV.clear();
        PRESETS.clear();
        // A wrongly typed entry stops reading at that point; entries read before it are kept and
        // the rest are skipped.
        try {
            if (j.has("selected")) {
                for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("selected").entrySet()) {
                    SEL.put(e.getKey(), e.getValue().getAsString());
                }
            }
            if (j.has("favorites")) {
                for (JsonElement e : j.getAsJsonArray("favorites")) FAV.add(e.getAsString());
            }
            if (j.has("presets")) {
                for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("presets").entrySet()) {
                    Map<String, String> m = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet()) {
                        m.put(f.getKey(), f.getValue().getAsString());
                    }
                    PRESETS.put(e.getKey(), m);
                }
            }
        } catch (Exception e) {
            LOG.warn("[Noway] texture studio: bad config {}", CFG, e);
        }
    }

    /**
     * Rewrites the whole file from the three maps every time; nothing is merged with what was
     * there.
     */
    static void save() {
        JsonObject j = new JsonObject();
        JsonObject sel = new JsonObject();
        for (Map.Entry<String, String> e : SEL.entrySet()) sel.addProperty(e.getKey(), e.getValue());
        j.add("selected", sel);
        JsonArray fav = new JsonArray();
        for (String f : FAV) fav.add(f);
        j.add("favorites", fav);
        JsonObject pr = new JsonObject();
        for (Map.Entry<String, Map<String, String>> e : PRESETS.entrySet()) {
            JsonObject p = new JsonObject();
            for (Map.Entry<String, String> f : e.getValue().entrySet()) p.addProperty(f.getKey(), f.getValue());
            pr.add(e.getKey(), p);
        }
        j.add("presets", pr);
        try {
            Files.createDirectories(CFG.getParent());
            Files.writeString(CFG, j.toString());
        } catch (IOException e) {
            LOG.warn("[Noway] texture studio: cannot save {}", CFG, e);
        }
    }

    // ---------- library ----------

    private static void readLibrary() {
        // Built in a new map and swapped in only at the end, because style() below must still see
        // the previous lists to carry their loaded previews over.
        Map<String, List<Style>> out = new HashMap<>();
        for (Area a : AREAS) {
            List<Style> list = new ArrayList<>();
            Path d = LIB.resolve(a.id());
            if (Files.isDirectory(d)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(d)) {
                    for (Path p : ds) {
                        // Only subfolders count as styles; the name falls back to the folder name
                        // and the source to an empty string when style.json is absent.
                        if (!Files.isDirectory(p)) continue;
                        JsonObject j = readJson(p.resolve("style.json"));
                        String id = p.getFileName().toString();
                        String name = (j != null && j.has("name")) ? j.get("name").getAsString() : id;
                        String src = (j != null && j.has("source")) ? j.get("source").getAsString() : "";
                        Style s = new Style(a.id(), id, name, src, p);
                        // keep the already loaded preview when rescanning
                        Style old = style(a.id(), id);
                        if (old != null) {
                            s.tex = old.tex;
                            s.texW = old.texW;
                            s.texH = old.texH;
                            s.texTried = old.texTried;
                        }
                        list.add(s);
                    }
                } catch (IOException e) {
                    LOG.warn("[Noway] texture studio: library {}", d, e);
                }
            }
            out.put(a.id(), list);
        }
        STYLES.clear();
        STYLES.putAll(out);
        sortAll();
    }

    private static void sortAll() {
        for (List<Style> l : STYLES.values()) {
            // false sorts before true, so favourites come first, then names in case-insensitive
            // order: a favourite "Zed" precedes a plain "alpha".
            l.sort(Comparator.comparing((Style s) -> !fav(s))
                    .thenComparing(s -> s.name.toLowerCase(Locale.ROOT)));
        }
    }

    /**
     * Frees every registered preview and clears texTried, so preview reloads the files once the
     * library has changed.
     */
    private static void releasePreviews() {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        for (List<Style> l : STYLES.values()) {
            for (Style s : l) {
                if (s.tex != null) {
                    try {
                        tm.release(s.tex);
                    } catch (Exception e) {
                        // ignored
                    }
                    s.tex = null;
                    s.texTried = false;
                }
            }
        }
    }

    /** Registers the style's preview square. Animated textures store all frames
     *  stacked: frame 0 is the TOP square. */
    static Identifier preview(Style s) {
        // The cached result is returned even when it is null from a failed attempt.
        if (s.texTried) return s.tex;
        s.texTried = true;
        Area a = area(s.area);
        if (a == null) return null;
        Path f = s.dir.resolve(a.preview());
        // Falls back to the first area file that exists; if none does, f stays on the preview
        // path, opening it throws, and the failure is logged with null returned.
        if (!Files.isRegularFile(f)) {
            for (String o : a.files()) {
                if (Files.isRegularFile(s.dir.resolve(o))) {
                    f = s.dir.resolve(o);
                    break;
                }
            }
        }
        try (InputStream in = Files.newInputStream(f)) {
            NativeImage img = NativeImage.read(in);
            int w = img.getWidth();
            int h = img.getHeight();
            // Stacked animation frames: a 16x64 image has h > w and 64 % 16 == 0, so only the top
            // 16x16 square is copied. A 32x16 image is kept whole.
            if (h > w && h % w == 0) {
                NativeImage top = new NativeImage(w, w, false);
                for (int y = 0; y < w; y++)
                    for (int x = 0; x < w; x++) top.setPixel(x, y, img.getPixel(x, y));
                img.close();
                img = top;
                h = w;
            }
            // One id per area and style, so a style always registers under the same name.
            Identifier id = Identifier.fromNamespaceAndPath("noway", "texstudio/" + s.area + "/" + s.id);
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() ->
                    "noway texstudio " + s.key(), img));
            s.tex = id;
            s.texW = w;
            s.texH = h;
        } catch (Exception e) {
            LOG.warn("[Noway] texture studio: preview {} failed: {}", f, e.toString());
        }
        return s.tex;
    }

    // ---------- scan ----------

    /** Copies your matching textures into the library. Runs in a background
     *  thread, your packs only get read. */
    static void rescan() {
        // Only one scan runs at a time; the flag is cleared in finishScan.
        if (scanning) return;
        scanning = true;
        status = "Scanning your packs...";
        // Read on the calling thread before the worker starts.
        Path dir = Minecraft.getInstance().getResourcePackDirectory();
        new Thread(() -> {
            // Filled in place by scanPack on the worker and handed to finishScan.
            int[] r = {0, 0, 0}; // new, already imported, packs read
            try {
                scanDir(dir, r);
            } catch (Exception e) {
                LOG.warn("[Noway] texture studio: scan failed", e);
            }
            // finishScan goes back to the game thread through execute, so texture release and the
            // library reload happen there. It runs even after a failed scan, so scanning is always
            // reset.
            Minecraft.getInstance().execute(() -> finishScan(r));
        }, "noway-texture-scan").start();
    }

    /**
     * Previews are released first because the scan may have overwritten their source files. The
     * status reads, for example, "3 new styles · 1 already there · 5 packs checked".
     */
    private static void finishScan(int[] r) {
        releasePreviews();
        readLibrary();
        scanning = false;
        status = r[0] + " new styles \u00b7 " + r[1] + " already there \u00b7 " + r[2] + " packs checked";
        LOG.info("[Noway] texture studio: {}", status);
    }

    private static void scanDir(Path dir, int[] r) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                String n = p.getFileName().toString();
                String l = n.toLowerCase(Locale.ROOT);
                // Skips the studio's own output pack so the mix is never imported back as a style.
                if (n.equals(PACK_DIR)) continue;
                // Only folders, zips and disabled zips are treated as packs; other files are
                // ignored.
                if (!(Files.isDirectory(p) || l.endsWith(".zip") || l.endsWith(".zip.disabled"))) continue;
                scanPack(p, n, r);
            }
        }
    }

    /**
     * Reads one pack and copies each area it covers into the library. r[0] counts new styles, r[1]
     * counts refreshed ones and r[2] counts packs read. The pack itself is only read.
     */
    static void scanPack(Path pack, String fileName, int[] r) {
        Map<String, byte[]> files = new HashMap<>(); // rel-to-textures -> bytes
        Set<String> wanted = new LinkedHashSet<>();
        // Every area file plus its .mcmeta variant, for example "item/bow.png" and
        // "item/bow.png.mcmeta".
        for (Area a : AREAS) for (String f : a.files()) for (String ext : EXT) wanted.add(f + ext);
        try {
            // Folder packs are probed by exact path, so only a textures root directly under the
            // folder is found.
            if (Files.isDirectory(pack)) {
                for (String f : wanted) {
                    Path q = pack.resolve(TEX + f);
                    if (Files.isRegularFile(q)) files.put(f, Files.readAllBytes(q));
                }
            } else {
                try (ZipFile z = new ZipFile(pack.toFile())) {
                    Enumeration<? extends ZipEntry> en = z.entries();
                    while (en.hasMoreElements()) {
                        ZipEntry e = en.nextElement();
                        if (e.isDirectory()) continue;
                        // Entry names are normalised to forward slashes before matching.
                        String n = e.getName().replace('\\', '/');
                        int i = n.indexOf(TEX);
                        // TEX must start the name or follow a '/', so a pack nested one folder
                        // deep inside the zip still matches, but a name that merely ends in those
                        // letters does not.
                        if (i < 0 || !(i == 0 || n.charAt(i - 1) == '/')) continue;
                        String rel = n.substring(i + TEX.length());
                        // When a zip holds several roots, the first matching entry wins.
                        if (wanted.contains(rel) && !files.containsKey(rel)) {
                            try (InputStream in = z.getInputStream(e)) {
                                files.put(rel, in.readAllBytes());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("[Noway] texture studio: cannot read {}: {}", fileName, e.toString());
            // A pack that cannot be read is not counted in r[2].
            return;
        }
        // Counted as checked even when none of its files matched.
        r[2]++;
        if (files.isEmpty()) return;
        String name = cleanName(fileName);
        for (Area a : AREAS) {
            boolean any = false;
            // An area is imported only when at least one of its image files was found; an .mcmeta
            // on its own does not count.
            for (String f : a.files()) if (files.containsKey(f)) { any = true; break; }
            if (!any) continue;
            String id = styleId(name);
            Path d = LIB.resolve(a.id()).resolve(id);
            JsonObject old = readJson(d.resolve("style.json"));
            // same name, different pack: don't overwrite the other style
            if (old != null && old.has("source") && !old.get("source").getAsString().equals(fileName)) {
                id = id + "_" + Integer.toHexString(fileName.hashCode() & 0xffff);
                d = LIB.resolve(a.id()).resolve(id);
                old = readJson(d.resolve("style.json"));
            }
            // An existing style.json at the final folder means this pack was imported before, so
            // the style counts as already there.
            boolean known = old != null;
            try {
                Files.createDirectories(d);
                // Files from this pack overwrite the old ones; files the pack no longer has stay
                // in the folder.
                for (String f : a.files()) {
                    for (String ext : EXT) {
                        byte[] b = files.get(f + ext);
                        if (b == null) continue;
                        Path q = d.resolve(f + ext);
                        Files.createDirectories(q.getParent());
                        Files.write(q, b);
                    }
                }
                JsonObject j = new JsonObject();
                j.addProperty("name", name);
                j.addProperty("source", fileName);
                Files.writeString(d.resolve("style.json"), j.toString());
                r[known ? 1 : 0]++;
            } catch (IOException e) {
                LOG.warn("[Noway] texture studio: cannot write {}", d, e);
            }
        }
    }

    static String cleanName(String fileName) {
        String n = fileName;
        // The order matters: "My_Pack.zip.disabled" loses ".disabled" and then ".zip", giving
        // "My_Pack", which becomes "My Pack" in the next step.
        for (String ext : new String[]{".disabled", ".zip", ".png"}) {
            if (n.toLowerCase(Locale.ROOT).endsWith(ext)) n = n.substring(0, n.length() - ext.length());
        }
        // Drops each section sign together with the character after it, turns underscores into
        // spaces and collapses runs of whitespace.
        n = n.replaceAll("\u00a7.", "").replace('_', ' ').replaceAll("\\s+", " ").trim();
        return n.isEmpty() ? "Pack" : n;
    }

    static String styleId(String name) {
        // Example: "My Pack!" becomes "my_pack_" and then "my_pack" once edge underscores are
        // trimmed; ids are cut to 40 characters.
        String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        if (id.length() > 40) id = id.substring(0, 40);
        return id.isEmpty() ? "pack" : id;
    }

    /** Manual import: drop a pack (zip or folder) or a PNG on the studio. */
    static void importDrop(List<Path> files, String areaId) {
        // Dropped packs share one counter array, so finishScan can report them together.
        int[] r = {0, 0, 0};
        int png = 0;
        for (Path p : files) {
            String n = p.getFileName().toString();
            String l = n.toLowerCase(Locale.ROOT);
            if (Files.isDirectory(p) || l.endsWith(".zip") || l.endsWith(".zip.disabled")) {
                scanPack(p, n, r);
            } else if (l.endsWith(".png")) {
                Area a = area(areaId);
                // A PNG needs a target area; without one it is skipped and the others are still
                // processed.
                if (a == null) {
                    status = "Drop the PNG onto an area (Crystals, Pearls ...).";
                    continue;
                }
                String name = cleanName(n);
                // The "png_" prefix keeps dropped images apart from styles scanned from a pack of
                // the same name.
                String id = "png_" + styleId(name);
                Path d = LIB.resolve(a.id()).resolve(id);
                // Lowercased file name without ".png", matched against the area's file names.
                String base = l.substring(0, l.length() - 4);
                List<String> targets = new ArrayList<>();
                for (String f : a.files()) {
                    // Dropping "netherite_sword.png" on Swords fills only
                    // item/netherite_sword.png. A name that matches none of the area's files lands
                    // on the preview file.
                    if (f.substring(f.lastIndexOf('/') + 1, f.length() - 4).equals(base)) targets.add(f);
                }
                if (targets.isEmpty()) targets.add(a.preview());
                try {
                    Files.createDirectories(d);
                    for (String f : targets) {
                        Path q = d.resolve(f);
                        Files.createDirectories(q.getParent());
                        // A second drop with the same name replaces the earlier image.
                        Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
                    }
                    JsonObject j = new JsonObject();
                    j.addProperty("name", name);
                    j.addProperty("source", "PNG import");
                    Files.writeString(d.resolve("style.json"), j.toString());
                    png++;
                } catch (IOException e) {
                    LOG.warn("[Noway] texture studio: PNG import {} failed", p, e);
                    status = "Could not import " + n;
                }
            }
        }
        // finishScan refreshes the library for both kinds of import; the PNG count is then put in
        // front of the scan summary when packs were read too.
        if (r[2] > 0 || png > 0) {
            finishScan(r);
            if (png > 0) status = png + " PNG imported" + (r[2] > 0 ? " \u00b7 " + status : "");
        }
    }

    // ---------- pack ----------

    static boolean enabled() {
        // A module that cannot be found counts as enabled.
        Modules.Module m = Modules.find(MODULE);
        return m == null || (m.enabled && !m.locked());
    }

    /** Rebuilds the pack folder from the selection, then reloads the packs.
     *  The files are copied right away, only the reload runs async. */
    static void apply() {
        if (busy) return;
        Minecraft mc = Minecraft.getInstance();
        Path pack = mc.getResourcePackDirectory().resolve(PACK_DIR);
        // The pack is wanted only when the module is usable and at least one area has a style.
        boolean on = enabled() && !SEL.isEmpty();
        PackRepository repo = mc.getResourcePackRepository();
        boolean was = repo.getSelectedIds().contains(PACK_ID);
        // Nothing is selected, on disk or to undo, so no reload is needed.
        if (!on && !was && !Files.exists(pack)) {
            dirty = false; // nothing to undo
            return;
        }
        try {
            // The assets are always cleared first, so areas that were deselected disappear from
            // the pack.
            deleteTree(pack.resolve("assets"));
            if (on) {
                Files.createDirectories(pack);
                Files.writeString(pack.resolve("pack.mcmeta"), mcmeta());
                int n = 0;
                for (Map.Entry<String, String> e : SEL.entrySet()) {
                    Area a = area(e.getKey());
                    if (a == null) continue;
                    Path src = LIB.resolve(a.id()).resolve(e.getValue());
                    // A selected style whose library folder is gone is skipped without an error.
                    if (!Files.isDirectory(src)) continue;
                    for (String f : a.files()) for (String ext : EXT) {
                        Path q = src.resolve(f + ext);
                        if (!Files.isRegularFile(q)) continue;
                        Path t = pack.resolve(TEX + f + ext);
                        Files.createDirectories(t.getParent());
                        Files.copy(q, t, StandardCopyOption.REPLACE_EXISTING);
                        n++;
                    }
                }
                LOG.info("[Noway] texture studio: pack written, {} files, {} areas", n, SEL.size());
            } else {
                // When turned off, the whole folder is removed.
                deleteTree(pack);
            }
        } catch (IOException e) {
            LOG.warn("[Noway] texture studio: cannot write the pack", e);
            status = "Could not write the pack: " + e.getMessage();
            return;
        }
        // The repository must rescan the directory before the new or removed folder can be
        // selected.
        repo.reload();
        List<String> sel = new ArrayList<>(repo.getSelectedIds());
        // Removed and then re-added at the end, so the pack always comes after every other
        // selected pack.
        sel.remove(PACK_ID);
        if (on) {
            // The pack files are written but the reload is skipped; dirty stays true.
            if (!repo.isAvailable(PACK_ID)) {
                status = "Pack not found: " + PACK_ID;
                LOG.warn("[Noway] texture studio: {} not in {}", PACK_ID, repo.getAvailableIds());
                return;
            }
            sel.add(PACK_ID);
        }
        repo.setSelected(sel);
        // Stores the new pack list in the game options.
        mc.options.updateResourcePacks(repo);
        dirty = false;
        // busy is set only once a reload has really started; the completion callback clears it
        // whether the reload succeeded or failed.
        busy = true;
        status = "Loading...";
        mc.reloadResourcePacks().whenComplete((v, e) -> {
            busy = false;
            status = (e == null)
                    ? (on ? "Applied. Your mix is saved." : "Back to default.")
                    : ("Reload failed: " + e);
        });
    }

    /** pack.mcmeta that matches the game, read from the jar's version.json. */
    private static String mcmeta() {
        // Fallback used when version.json cannot be read or parsed.
        int major = 84;
        try (InputStream in = Minecraft.class.getResourceAsStream("/version.json")) {
            JsonObject j = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("pack_version");
            // resource_major is preferred, then resource; the same number is written as
            // pack_format, min_format and max_format.
            if (j.has("resource_major")) {
                major = j.get("resource_major").getAsInt();
            } else if (j.has("resource")) {
                major = j.get("resource").getAsInt();
            }
        } catch (Exception e) {
            LOG.warn("[Noway] texture studio: version.json unreadable, pack format {}", major);
        }
        return "{\"pack\":{\"description\":\"No Way Texture Studio: your mix\",\"pack_format\":"
                + major + ",\"min_format\":" + major + ",\"max_format\":" + major + "}}";
    }

    private static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parents, for example "a/b/c.png" before
            // "a/b" before "a", so each directory is empty by the time it is deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(q);
        }
    }

    static void openFolder() {
        Path d = Minecraft.getInstance().getResourcePackDirectory();
        try {
            // Created so the platform has something to open; a failure is ignored and the open is
            // still tried.
            Files.createDirectories(d);
        } catch (IOException e) {
            // not critical
        }
        Util.getPlatform().openPath(d);
    }

    /** Writes or removes the pack when the module is toggled. */
    static void tick(Minecraft mc) {
        Modules.Module m = Modules.find(MODULE);
        if (m == null) return;
        boolean on = m.enabled && !m.locked();
        // The first call only records the state.
        if (wasOn == null) {
            wasOn = on;
            return;
        }
        // Acts only on a change: switching the module off makes apply see on as false and remove
        // the pack.
        if (on == wasOn) return;
        wasOn = on;
        load();
        apply();
    }

    /** "texstudio list | scan | pick <area> <id> | fav <area> <id> | apply |
     *  reset | preset save|load|del <name>". False when it is someone else's line. */
    static boolean dev(Minecraft mc, String c) {
        // The first word must be "texstudio"; any other line returns false untouched.
        String[] a = c.trim().split("\\s+");
        if (!a[0].equals("texstudio")) return false;
        load();
        // Without a subcommand, "status" matches no case, so only the summary line is logged.
        String sub = a.length > 1 ? a[1] : "status";
        switch (sub) {
            case "list" -> {
                for (Area ar : AREAS) {
                    StringBuilder sb = new StringBuilder();
                    for (Style s : styles(ar.id())) sb.append(s.id).append(fav(s) ? "*" : "").append(' ');
                    LOG.info("[Noway] texstudio {} ({}): {}", ar.id(), selected(ar.id()), sb);
                }
            }
            case "scan" -> rescan();
            case "pick" -> {
                if (a.length > 3) select(a[2], a[3]);
            }
            case "fav" -> {
                if (a.length > 3) {
                    Style s = style(a[2], a[3]);
                    if (s != null) toggleFav(s);
                }
            }
            case "apply" -> apply();
            case "reset" -> resetAll();
            case "preset" -> {
                // "preset" with no action saves a new preset.
                String what = a.length > 2 ? a[2] : "save";
                // Taken from the original text starting at the fourth word, so multi-word names
                // such as "Preset 2" stay whole.
                String name = a.length > 3 ? c.trim().substring(c.trim().indexOf(a[3])) : null;
                switch (what) {
                    case "save" -> savePreset();
                    case "load" -> { if (name != null) loadPreset(name); }
                    case "del" -> { if (name != null) deletePreset(name); }
                }
            }
        }
        // Every texstudio line ends with this summary, whatever the subcommand did.
        LOG.info("[Noway] texstudio: {} styles, selected {}, dirty {}, busy {}, status \"{}\"",
                styleCount(), SEL, dirty, busy, status);
        return true;
    }
}
