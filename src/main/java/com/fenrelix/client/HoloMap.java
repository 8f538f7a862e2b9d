/*
 * Keeps a per-server, per-dimension surface map of the chunks the client has loaded, saves it as
 * 256×256 PNG tiles, and shows it in a pannable, zoomable screen. Each client tick first folds
 * finished background disk loads into the in-memory regions. When the module is on, it then adds
 * breadcrumb points, samples six chunks around the player and, every 600 ticks, queues dirty
 * regions for writing on the single IO thread. ensure() must run before regions are created: it
 * picks the storage folder and saves and clears the old data when the server or dimension changes.
 * The screen builds a cached cell grid from the regions, and the shared version counter tells it
 * when to rebuild.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

import org.lwjgl.glfw.GLFW;

/**
 * Explore map: remembers the world you have walked, as 256×256 region images
 * per server and dimension. Only chunks already loaded on the client are sampled.
 */
final class HoloMap {
    /**
     * Static holder only; it is never instantiated.
     */
    private HoloMap() {}

    // region storage -------------------------------------------------------
    static final int R = 256;
    /**
     * All disk work (region loads, saves, directory indexing) runs on this one thread in
     * submission order. A save queued after a load of the same region therefore runs after that
     * load. The daemon flag keeps it from holding the JVM open.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "noway-holomap-io"); t.setDaemon(true); return t; });
    /** one 256×256 block area; heights start as Short.MIN_VALUE = never sampled */
    static final class Region {
        /**
         * Region coordinates are floorDiv(block, R); a block's cell index is floorMod(z, R) * R +
         * floorMod(x, R).
         */
        final int rx, rz;
        final int[] argb = new int[R * R];      // top-surface color (opaque), 0 = unknown
        final short[] h = new short[R * R];     // top-surface y, Short.MIN_VALUE = unknown
        final int[] bid = new int[R * R];       // top block state id + 1 (ghost atlas), 0 = unknown
        /**
         * Values are stored with alpha forced to 0xFF, so -1 (opaque white) also works as a
         * neutral multiply when used as a sprite color.
         */
        final int[] tint = new int[R * R];      // tint color (opaque), -1 = none
        /**
         * Set by sample() when any cell changed, and cleared by saveAll() as soon as the region's
         * write is queued.
         */
        boolean dirty;
        /**
         * Heights need an explicit sentinel because 0 is a valid y; argb and bid already start at
         * their unknown value 0.
         */
        Region(int rx, int rz) { this.rx = rx; this.rz = rz; Arrays.fill(h, Short.MIN_VALUE); }
    }
    /**
     * Key packs rx into the high 32 bits and rz as unsigned low 32 bits, e.g. rx=-1, rz=2 gives
     * 0xFFFFFFFF00000002. The same packing is used by peek(), ensure()'s index and rebuild(). The
     * IO thread never touches this map; it gets array copies or hands results back through LOADED.
     */
    private static final Map<Long, Region> REG = new HashMap<>();
    /**
     * Handoff from the IO thread to tick(); each entry is {Region, colors, heights or null,
     * block-id pixels or null, tint pixels or null}.
     */
    private static final java.util.concurrent.ConcurrentLinkedQueue<Object[]> LOADED = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * The "host/dimension" key whose folder is current; clear() empties it so the next ensure()
     * switches again.
     */
    private static String key = "";
    /**
     * Folder for the current key's tiles; while it is null, region() loads nothing and saveAll()
     * does nothing.
     */
    private static Path dir;
    /**
     * Filled asynchronously by ensure()'s directory listing; rebuild() only creates regions listed
     * here, so unexplored areas stay null instead of allocating empty regions.
     */
    private static final Set<Long> KNOWN =
            java.util.concurrent.ConcurrentHashMap.newKeySet(); // regions that have a file on disk

    /**
     * Position in the scan square around the player; it persists across ticks so every chunk is
     * visited in turn.
     */
    private static int cursor;
    /**
     * Ticks since the last periodic save.
     */
    private static int saveTick;
    /** bumped whenever stored data changes so open screens know to redraw */
    static int version;

    /** player path breadcrumbs (recorded while the map module is on; optionally drawn) */
    static final java.util.List<double[]> TRAIL = new java.util.ArrayList<>(); // {wx, wz, wy}
    /**
     * Dimension the trail belongs to; JOIN resets it to "" so the first tick after joining starts
     * a fresh trail.
     */
    private static String trailDim = "";
    /** map camera, world coords */
    static double camX, camZ;

    /**
     * Any RuntimeException from the module lookup counts as off.
     */
    static boolean on() {
        try { return Modules.byId("holomap").active(); } catch (RuntimeException e) { return false; }
    }
    /**
     * A flag missing from the map reads as true, and so does a lookup failure.
     */
    static boolean flag(String k) {
        try { return Modules.byId("holomap").o.flags.getOrDefault(k, true); }
        catch (RuntimeException e) { return true; }
    }

    /**
     * Registers the module with its trail flag off and its waypoint flag on, under the Visuals
     * category.
     */
    static void register() {
        Modules.ALL.add(new Modules.Module("holomap", "Map",
                "Press M: a flat map of the world you have walked. Only chunks you loaded yourself, your waypoints, optional path", true)
                .flag("trail", false, "Path line").flag("wps", true, "Waypoints").isNew());
        Modules.cat("holomap", "Visuals");
    }

    /**
     * Connection callbacks hop to the client thread with mc.execute. On disconnect, saveAll() runs
     * before clear() so dirty regions are queued while dir still points at their folder.
     */
    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(HoloMap::tick);
        ClientPlayConnectionEvents.JOIN.register((h, s, mc) -> mc.execute(() -> { TRAIL.clear(); trailDim = ""; }));
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> mc.execute(() -> { saveAll(); clear(); TRAIL.clear(); }));
    }

    // ------------------------------------------------------------------ store
    private static String host(Minecraft mc) {
        // Singleplayer worlds are keyed by level name with an "sp_" prefix, multiplayer by the
        // server address.
        String s = mc.getSingleplayerServer() != null ? "sp_" + mc.getSingleplayerServer().getWorldData().getLevelName()
                : (mc.getCurrentServer() != null ? mc.getCurrentServer().ip : "unknown");
        // Lowercased, and every character outside a-z, 0-9, '.', '_' and '-' becomes '_', so the
        // result can serve as one folder name: "My World" becomes "sp_my_world".
        return s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
    }
    /**
     * Drops in-memory state without saving. Loads still waiting in LOADED are discarded;
     * saveAll()'s merge with the files on disk keeps their data from being lost.
     */
    private static void clear() { KNOWN.clear(); REG.clear(); LOADED.clear(); key = ""; version++; }

    /** Region at region coords; when create is set it is made and its files are loaded from disk in the background. */
    static Region region(int rx, int rz, boolean create) {
        // Same packing as the REG key comment describes; floorDiv by R has already been applied by
        // callers.
        long k = ((long) rx << 32) ^ (rz & 0xFFFFFFFFL);
        Region r = REG.get(k);
        if (r == null && create) {
            // The empty region is stored at once, so callers see unknown cells until the
            // background load is folded in by tick().
            r = new Region(rx, rz); REG.put(k, r);
            if (dir != null) {
                Path f = dir.resolve("r." + rx + "." + rz + ".png");
                Path fh = dir.resolve("r." + rx + "." + rz + ".h.png");
                final Region rr = r; final Path dir0 = dir;
                // A load is queued only when the main color tile exists; the height, id and tint
                // tiles are optional.
                if (Files.exists(f)) IO.execute(() -> {
                    // A missing, unreadable or wrongly sized color tile abandons the whole load.
                    int[] px = readPng(f); if (px == null) return;
                    int[] hp = Files.exists(fh) ? readPng(fh) : null;
                    short[] hs = null;
                    if (hp != null) {
                        // Decoding example: red 0x04, green 0x40 gives (4 << 8 | 0x40) - 1024 =
                        // 1088 - 1024 = 64.
                        hs = new short[R * R];
                        for (int i = 0; i < hs.length; i++) // transparent = unknown, else (hi<<8|lo) - 1024
                            hs[i] = hp[i] >>> 24 == 0 ? Short.MIN_VALUE
                                    : (short) (((((hp[i] >> 16) & 0xFF) << 8) | ((hp[i] >> 8) & 0xFF)) - 1024);
                    }
                    Path fb = dir0.resolve("r." + rx + "." + rz + ".b.png");
                    Path ft = dir0.resolve("r." + rx + "." + rz + ".t.png");
                    // The tint tile is read only when the id tile was, matching tick(), which
                    // folds ids only when both arrays are present.
                    int[] bp = Files.exists(fb) ? readPng(fb) : null, tp = (bp != null && Files.exists(ft)) ? readPng(ft) : null;
                    // Results are queued rather than written into rr because the region arrays are
                    // read and written on the client thread.
                    LOADED.add(new Object[]{rr, px, hs, bp, tp});
                });
            }
        }
        return r;
    }
    /**
     * Returns null for a missing, unreadable or non-256×256 image; pixel (x, y) lands at y*R+x,
     * the same layout as a region's cell index with z as the row.
     */
    private static int[] readPng(Path f) {
        try (InputStream in = Files.newInputStream(f); NativeImage im = NativeImage.read(in)) {
            if (im.getWidth() != R || im.getHeight() != R) return null;
            int[] px = new int[R * R];
            for (int y = 0; y < R; y++) for (int x = 0; x < R; x++)
                px[y * R + x] = im.getPixel(x, y);
            return px;
        } catch (Exception e) { return null; }
    }
    /**
     * Any failure is swallowed.
     */
    private static void writePng(Path f, int[] px) {
        try (NativeImage im = new NativeImage(R, R, true)) {
            for (int y = 0; y < R; y++) for (int x = 0; x < R; x++) im.setPixel(x, y, px[y * R + x]);
            // The image goes to a ".tmp" sibling first, and the real tile is replaced only after
            // the whole image was written.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            im.writeToFile(tmp);
            java.nio.file.Files.move(tmp, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}
    }

    /**
     * Looks a region up without creating it; floorDiv maps x=-1 to region -1 rather than 0.
     */
    private static Region peek(int x, int z) {
        return REG.get(((long) Math.floorDiv(x, R) << 32) ^ (Math.floorDiv(z, R) & 0xFFFFFFFFL));
    }
    /** Remembered surface height at a block, or Short.MIN_VALUE if unknown. Reads loaded regions only. */
    static int heightAt(int x, int z) {
        // floorMod keeps negative coordinates in range: x=-1 reads column 255 of region -1.
        Region r = peek(x, z);
        return r == null ? Short.MIN_VALUE : r.h[Math.floorMod(z, R) * R + Math.floorMod(x, R)];
    }

    // ------------------------------------------------------------- harvesting
    static void ensure(Minecraft mc) {
        // The key changes with either the server or the dimension, so each dimension of each
        // server has its own folder.
        String dim = Waypoints.dim(mc), k = host(mc) + "/" + dim;
        // Fast path taken on nearly every call, which is why tick() and the screen can call this
        // every frame.
        if (k.equals(key) && dir != null) return;
        // saveAll() resolves its file paths before dir is replaced below, so old regions are
        // written to the old folder.
        saveAll(); clear(); key = k;
        // Colons and slashes in the dimension id become '_' so it forms a single folder name.
        dir = FabricLoader.getInstance().getConfigDir().resolve("noway-map").resolve(host(mc))
                .resolve(dim.replace(':', '_').replace('/', '_'));
        // A failure here is ignored; later tile writes then fail silently in writePng().
        try { Files.createDirectories(dir); } catch (Exception ignored) {}
        // index existing region files on a background thread
        final Path d0 = dir;
        IO.execute(() -> {
            try (var st = Files.list(d0)) {
                st.forEach(f -> {
                    String[] p = f.getFileName().toString().split("[.]");
                    // Only four-part names "r.X.Z.png" count, so the five-part .h, .b and .t tiles
                    // are not indexed separately.
                    if (p.length != 4 || !p[0].equals("r") || !p[3].equals("png")) return;
                    try {
                        KNOWN.add(((long) Integer.parseInt(p[1])) << 32 ^ (Integer.parseInt(p[2]) & 0xFFFFFFFFL));
                    } catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
            // Forces open screens to rebuild so they can create regions that have just become
            // known.
            version++;
        });
    }

    /**
     * Per block-state cache of top sprites. Optional.empty marks states whose model lookup threw,
     * so the lookup is not retried each frame.
     */
    private static final Map<Integer, Optional<TextureAtlasSprite>> TOPS = new HashMap<>();
    /**
     * Filled together with TOPS; read by the screen to decide whether to apply a cell's stored
     * tint.
     */
    private static final Map<Integer, Boolean> TINTED = new HashMap<>();
    private static TextureAtlasSprite top(int stateId) { // ghost atlas: top sprite + whether it must be recolored
        // Uses the first up-facing quad of any model part, with a fixed seed so the same part is
        // picked every time. Without an up face it falls back to the particle sprite and treats
        // the state as tinted when it has any tint sources.
        return TOPS.computeIfAbsent(stateId, id -> {
            try {
                BlockState st = Block.stateById(id);
                BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(st);
                List<BlockStateModelPart> parts = new ArrayList<>();
                model.collectParts(RandomSource.create(42L), parts);
                for (BlockStateModelPart part : parts)
                    for (BakedQuad q : part.getQuads(Direction.UP)) {
                        TINTED.put(id, q.materialInfo().isTinted());
                        return Optional.of(q.materialInfo().sprite());
                    }
                TINTED.put(id, !Minecraft.getInstance().getBlockColors().getTintSources(st).isEmpty());
                return Optional.of(model.particleMaterial().sprite());
            } catch (RuntimeException e) { return Optional.empty(); }
        }).orElse(null);
    }
    /**
     * The load fold runs before the on() check, so loads queued while the module was on are still
     * applied after it is switched off.
     */
    private static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null) return;
        Object[] l;
        while ((l = LOADED.poll()) != null) { // fold finished disk loads into live regions (gap-fill)
            Region r = (Region) l[0]; int[] px = (int[]) l[1]; short[] hs = (short[]) l[2];
            // Gap-fill only: cells already sampled live keep their values and take disk data only
            // where still unknown (0 or Short.MIN_VALUE).
            for (int i = 0; i < px.length; i++) if (r.argb[i] == 0) r.argb[i] = px[i];
            if (hs != null) for (int i = 0; i < hs.length; i++) if (r.h[i] == Short.MIN_VALUE) r.h[i] = hs[i];
            int[] bp = (int[]) l[3], tp = (int[]) l[4];
            if (bp != null && tp != null) for (int i = 0; i < bp.length; i++)
                if (r.bid[i] == 0 && bp[i] >>> 24 != 0) { r.bid[i] = bp[i] & 0xFFFFFF; r.tint[i] = tp[i] | 0xFF000000; }
            version++;
        }
        if (!on()) return;
        ensure(mc);
        String dim = Waypoints.dim(mc);
        // Changing dimension restarts the trail, since its coordinates would not match the new
        // map.
        if (!dim.equals(trailDim)) { TRAIL.clear(); trailDim = dim; }
        double px = mc.player.getX(), pz = mc.player.getZ();
        double[] last = TRAIL.isEmpty() ? null : TRAIL.get(TRAIL.size() - 1);
        // A point is added only once the player is at least 2 blocks (squared distance 4) from the
        // last one.
        if (last == null || (last[0] - px) * (last[0] - px) + (last[1] - pz) * (last[1] - pz) >= 4) {
            int hy = heightAt((int) Math.floor(px), (int) Math.floor(pz)); // remembered height under the trail point
            // Stores the lower of the remembered surface and the block under the player's feet.
            TRAIL.add(new double[]{px, pz, hy == Short.MIN_VALUE ? mc.player.getY() - 1 : Math.min(hy, mc.player.getY() - 1)});
            // The trail is capped at 20000 points; the oldest is dropped first.
            if (TRAIL.size() > 20000) TRAIL.remove(0);
        }
        int rd = Math.min(16, mc.options.getEffectiveRenderDistance()); // scan at most 16 chunks out
        // Example: render distance 10 gives side 21, so 441 chunks; at six per tick a full sweep
        // takes 74 ticks.
        int side = rd * 2 + 1, pcx = mc.player.getBlockX() >> 4, pcz = mc.player.getBlockZ() >> 4;
        for (int n = 0; n < 6; n++) { // round-robin, a few chunks per tick
            // Advances before use; the modulo also pulls cursor back into range when the render
            // distance shrinks.
            cursor = (cursor + 1) % (side * side);
            // cursor % side is the column offset and cursor / side the row offset from the
            // square's north-west corner.
            int cx = pcx - rd + cursor % side, cz = pcz - rd + cursor / side;
            // With load=false only chunks the client already holds are returned; any other chunk
            // gives null and is skipped.
            LevelChunk ch = mc.level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
            if (ch != null && !ch.isEmpty()) sample(mc, ch, cx, cz);
        }
        // 600 ticks is about 30 seconds at 20 ticks per second.
        if (++saveTick >= 600) { saveTick = 0; saveAll(); } // ~30s
    }

    private static void sample(Minecraft mc, LevelChunk ch, int cx, int cz) {
        // A chunk never straddles regions because 256 is a multiple of 16, so one region lookup
        // covers all 256 columns.
        Region r = region(Math.floorDiv(cx * 16, R), Math.floorDiv(cz * 16, R), true);
        boolean ceiling = mc.level.dimensionType().hasCeiling(); // with a ceiling, scan down from just above the player instead of mapping the roof
        // Upper bound for the ceiling scan: six blocks above the player.
        int top = (int) mc.player.getY() + 6;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) {
            int wx = cx * 16 + lx, wz = cz * 16 + lz;
            // Starts from the chunk's WORLD_SURFACE heightmap for this column.
            int y = ch.getHeight(Heightmap.Types.WORLD_SURFACE, lx, lz);
            if (ceiling) {
                y = Math.min(y, top);
                while (y > mc.level.getMinY() && ch.getBlockState(p.set(wx, y, wz)).isAir()) y--;
            }
            BlockState s = ch.getBlockState(p.set(wx, y, wz));
            // blocks without a map color → step down, at most 24 blocks
            int steps = 0;
            // Walks down at most 24 blocks. p is left on the last block read, which the
            // getMapColor below relies on.
            while (steps++ < 24 && y > mc.level.getMinY() && s.getMapColor(mc.level, p) == MapColor.NONE)
                s = ch.getBlockState(p.set(wx, --y, wz));
            MapColor mcol = s.getMapColor(mc.level, p);
            // A column still without a map color is skipped and its cell keeps any earlier value.
            if (mcol == MapColor.NONE) continue;
            int ix = Math.floorMod(wx, R), iz = Math.floorMod(wz, R), i = iz * R + ix;
            MapColor.Brightness b;
            if (!s.getFluidState().isEmpty() && s.getFluidState().is(FluidTags.WATER)) { // water shading by depth
                // Counts up to 10 water blocks below the surface: depth 0–2 is HIGH, 3–6 NORMAL, 7
                // and more LOW.
                int d = 0; while (d < 10 && ch.getBlockState(p.set(wx, y - d - 1, wz)).getFluidState().is(FluidTags.WATER)) d++;
                b = d >= 7 ? MapColor.Brightness.LOW : d >= 3 ? MapColor.Brightness.NORMAL : MapColor.Brightness.HIGH;
            } else { // pseudo-shade: compare with already-sampled north neighbour
                // The north cell is read only inside this region; on a region's north edge (iz=0)
                // the shade is NORMAL. Rows run north to south, so within a chunk the north cell
                // was written earlier in this same pass.
                short north = iz > 0 ? r.h[i - R] : Short.MIN_VALUE;
                // Example: y=70 with north at 68 gives HIGH, with north at 72 gives LOW.
                b = north == Short.MIN_VALUE || north == y ? MapColor.Brightness.NORMAL
                        : y > north ? MapColor.Brightness.HIGH : MapColor.Brightness.LOW;
            }
            int c = mcol.calculateARGBColor(b) | 0xFF000000;
            // The cast is exact for world heights, which fit in a short.
            if (r.h[i] != y) { r.h[i] = (short) y; changed = true; }
            if (r.argb[i] != c) { r.argb[i] = c; changed = true; }
            // top-surface block for the ghost atlas, with its tint from the block's tint source
            BlockState ts = s;
            int ty = y;
            // non-fluid blocks without collision (other than snow layers) show the block below instead
            if (ts.getFluidState().isEmpty() && ts.getCollisionShape(mc.level, p.set(wx, y, wz)).isEmpty()
                    && !(ts.getBlock() instanceof net.minecraft.world.level.block.SnowLayerBlock)) {
                BlockState below = ch.getBlockState(p.set(wx, y - 1, wz));
                if (!below.isAir()) { ts = below; ty = y - 1; }
            }
            // The id is stored +1 so that 0 stays free for unknown; tc = -1 means no tint.
            int id = Block.getId(ts) + 1, tc = -1;
            try {
                List<BlockTintSource> srcs = mc.getBlockColors().getTintSources(ts);
                // Only the first tint source is used; any RuntimeException leaves the cell
                // untinted.
                if (!srcs.isEmpty() && srcs.get(0) != null)
                    tc = srcs.get(0).colorInWorld(ts, mc.level, p.set(wx, ty, wz)) | 0xFF000000;
            } catch (RuntimeException ignored) {}
            if (r.bid[i] != id || r.tint[i] != tc) { r.bid[i] = id; r.tint[i] = tc; changed = true; }
        }
        // version changes only when some cell actually changed, so open screens rebuild only then.
        if (changed) { r.dirty = true; version++; }
    }

    /**
     * Snapshots each dirty region on the calling thread, then lets the IO thread merge the
     * snapshot with the existing tiles and write all four.
     */
    static void saveAll() {
        if (dir == null) return;
        for (Region r : REG.values()) {
            if (!r.dirty) continue;
            // Cleared before the write is queued; a failed write does not mark the region dirty
            // again.
            r.dirty = false;
            // The IO thread works on copies, so later sampling on the client thread cannot change
            // what gets written.
            int[] copy = r.argb.clone();
            int[] hc = new int[R * R];
            for (int i = 0; i < hc.length; i++) { // pack 16-bit height into red/green (+1024 bias)
                int y = r.h[i];
                if (y == Short.MIN_VALUE) continue; // transparent alpha = unknown
                // Example: y=-64 becomes 960 = 0x03C0, stored as red 0x03 and green 0xC0.
                y += 1024;
                hc[i] = 0xFF000000 | (((y >> 8) & 0xFF) << 16) | ((y & 0xFF) << 8);
            }
            Path f = dir.resolve("r." + r.rx + "." + r.rz + ".png");
            Path fh = dir.resolve("r." + r.rx + "." + r.rz + ".h.png");
            int[] bc = new int[R * R], tc = r.tint.clone();
            // Known ids get full alpha so readers can tell them from unknown (alpha 0) cells.
            for (int i = 0; i < bc.length; i++) bc[i] = r.bid[i] == 0 ? 0 : 0xFF000000 | r.bid[i];
            Path fb = dir.resolve("r." + r.rx + "." + r.rz + ".b.png"), ft = dir.resolve("r." + r.rx + "." + r.rz + ".t.png");
            IO.execute(() -> {
                // Cells still unknown take the file's values, as the fold in tick() does: a load
                // not yet folded in (or dropped by clear()) would otherwise be written over.
                int[] op = readPng(f), oh = readPng(fh), ob = readPng(fb), ot = readPng(ft);
                for (int i = 0; i < copy.length; i++) {
                    if (op != null && copy[i] == 0) copy[i] = op[i];
                    if (oh != null && hc[i] >>> 24 == 0) hc[i] = oh[i];
                    // Id and tint are taken from disk together, only where the snapshot has no id
                    // and the file has one.
                    if (ob != null && ot != null && bc[i] == 0 && ob[i] >>> 24 != 0) { bc[i] = ob[i]; tc[i] = ot[i]; }
                }
                // Each tile is written separately, so a failure in one leaves the others updated.
                writePng(f, copy); writePng(fh, hc); writePng(fb, bc); writePng(ft, tc);
            });
        }
    }

    // -------------------------------------------------------------- map screen
    static double zoom = 2.0; // px per block
    /**
     * While true the screen puts the camera on the player every frame; panning and off-center zoom
     * clear it.
     */
    static boolean follow = true;
    /**
     * Toggled by the screen's fourth button.
     */
    static boolean showCoords = false;

    /**
     * Handles "map", "mapzoom N", "mappan X Z" and "mapcenter" and returns true when the first
     * word matched one of them; any other command returns false.
     */
    static boolean dev(Minecraft mc, String c) {
        String[] args = c.trim().split("\\s+");
        switch (args[0]) {
            case "map" -> { if (mc.player != null) mc.setScreen(new MapScreen()); return true; }
            case "mapzoom" -> { zoom = clampZoom(Double.parseDouble(args[1])); return true; }
            case "mappan" -> { follow = false; camX = Double.parseDouble(args[1]); camZ = Double.parseDouble(args[2]); return true; }
            case "mapcenter" -> { follow = true; return true; }
        }
        return false;
    }
    /**
     * Zoom is pixels per block, kept within [0.02, 32]; at 0.02 one GUI pixel spans 50 blocks.
     */
    static double clampZoom(double z) { return Math.max(0.02, Math.min(32, z)); }
    /** open the map when no other screen is up and the module is on */
    static void open(Minecraft mc) {
        // Does nothing while another screen is open.
        if (mc.screen == null && mc.player != null && on()) mc.setScreen(new MapScreen());
    }

    /** The screen: drag to pan, wheel zooms, (+)/(−)/center/coordinates buttons,
     *  double-click to re-center. */
    static final class MapScreen extends Screen {
        private static final int BG = 0xFF15171A, UNK = 0xFF1C1F23, LINE = 0x33FFFFFF,
                TXT = 0xFFE8E8E8, DIM = 0xFF9A9DA3, PANEL = 0xE0101214;

        private float P;                      // gui-scale factor (framebuffer px per logical px)
        /**
         * Only set during extractRenderState. fillPx() and line() depend on it.
         */
        private GuiGraphicsExtractor g;
        /**
         * Mouse position from the last click or drag event, used to turn drags into camera deltas.
         */
        private double lastMx, lastMy;
        /**
         * Set only when a left click misses every button; mouseDragged() ignores drags otherwise.
         */
        private boolean dragging;

        MapScreen() { super(Component.literal("Map")); }

        @Override public boolean isPauseScreen() { return false; }

        // world <-> screen coordinates ----

        private double sx(double wx) { return width / 2.0 + (wx - camX) * zoom; }
        /**
         * Example: width 400, zoom 2, camX 100 puts world x 150 at screen x 200 + 50*2 = 300.
         */
        private double sy(double wz) { return height / 2.0 + (wz - camZ) * zoom; }
        /**
         * wx and wz invert sx and sy, turning GUI coordinates back into world coordinates.
         */
        private double wx(double sx) { return camX + (sx - width / 2.0) / zoom; }
        private double wz(double sy) { return camZ + (sy - height / 2.0) / zoom; }

        // terrain grid, rebuilt when the camera/zoom/data changes ----
        private int cOx = Integer.MIN_VALUE, cOz, cStep, cW, cH, cVer = -1;
        /**
         * Cell colors, ids and tints, indexed j*w+i; the arrays only grow and are reused between
         * rebuilds.
         */
        private int[] cCol = new int[0], cB = new int[0], cT = new int[0];
        private void rebuild(int ox0, int oz0, int step, int w, int h) {
            // Skips the rebuild while the grid origin, step, size and HoloMap.version are
            // unchanged.
            if (ox0 == cOx && oz0 == cOz && step == cStep && w == cW && h == cH && HoloMap.version == cVer) return;
            cOx = ox0; cOz = oz0; cStep = step; cW = w; cH = h; cVer = HoloMap.version;
            int nn = w * h;
            if (cCol.length < nn) { cCol = new int[nn]; cB = new int[nn]; cT = new int[nn]; }
            for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) {
                int x = ox0 + i * step, z = oz0 + j * step, k = j * w + i;
                int rx = Math.floorDiv(x, R), rz = Math.floorDiv(z, R);
                long rk = ((long) rx << 32) ^ (rz & 0xFFFFFFFFL);
                // only create regions that have a file on disk, with at most 200 regions in memory
                Region r = region(rx, rz, KNOWN.contains(rk) && REG.size() < 200);
                // Cells with no region show as unknown.
                if (r == null) { cCol[k] = 0; cB[k] = 0; }
                else { int idx = Math.floorMod(z, R) * R + Math.floorMod(x, R);
                    cCol[k] = r.argb[idx];
                    // At coarser steps cB is zeroed, so only colors are drawn.
                    cB[k] = step == 1 ? r.bid[idx] : 0; // only full-res zooms use block textures
                    // Tints are copied for every cell but only used for textured ones.
                    cT[k] = r.tint[idx]; }
            }
        }

        /**
         * Takes GUI coordinates and draws in framebuffer pixels (the pose is scaled by 1/P). Each
         * edge is floored separately, so neighbouring cells meet exactly with no gaps or overlaps;
         * rectangles that round to zero size are skipped.
         */
        private void fillPx(double x0, double y0, double x1, double y1, int col) {
            int px0 = (int) Math.floor(x0 * P), py0 = (int) Math.floor(y0 * P);
            int px1 = (int) Math.floor(x1 * P), py1 = (int) Math.floor(y1 * P);
            if (px1 > px0 && py1 > py0) g.fill(px0, py0, px1, py1, col);
        }

        /**
         * Order matters: ensure() and the follow update come first, then the grid is rebuilt and
         * the terrain and trail are drawn at framebuffer scale, then the UI in GUI coordinates.
         */
        @Override public void extractRenderState(GuiGraphicsExtractor gx, int mx, int my, float dt) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return;
            ensure(mc);
            if (follow) { camX = mc.player.getX(); camZ = mc.player.getZ(); }
            g = gx; P = (float) mc.getWindow().getGuiScale();
            // sample every step blocks, doubling until a cell covers at least 3 framebuffer px
            int step = 1; while (step * zoom * P < 3 && step < 4096) step *= 2;
            double halfW = width / 2.0 / zoom, halfH = height / 2.0 / zoom;
            // Snapping the origin to a multiple of step keeps cells fixed to world positions while
            // panning, so the cache still hits when the camera moves only within one cell.
            int ox0 = (int) Math.floor((camX - halfW) / step) * step;
            int oz0 = (int) Math.floor((camZ - halfH) / step) * step;
            // The +2 covers partial cells at both edges.
            int w = (int) Math.ceil(2 * halfW / step) + 2, h = (int) Math.ceil(2 * halfH / step) + 2;
            rebuild(ox0, oz0, step, w, h);

            g.pose().pushMatrix();
            // From here to popMatrix, coordinates are multiplied by P in fillPx() and line() and
            // scaled back here.
            g.pose().scale(1.0f / P, 1.0f / P); // everything below is framebuffer-resolution coords
            fillPx(0, 0, width, height, BG);

            // raw blocks: run-length merged; textured when zoomed in far enough
            boolean tex = false;
            // Textures are used only at full resolution when a block covers at least 8 framebuffer
            // pixels.
            tex = step == 1 && zoom * P >= 8;
            double cs = step * zoom;
            for (int j = 0; j < h; j++) {
                double y0 = sy(oz0 + j * step), y1 = y0 + cs;
                for (int i = 0; i < w;) {
                    int k = j * w + i, c = cCol[k];
                    if (tex && cB[k] != 0) {
                        TextureAtlasSprite sp = top(cB[k] - 1);
                        if (sp != null) {
                            double x0 = sx(ox0 + i * step);
                            int px0 = (int) Math.floor(x0 * P), py0 = (int) Math.floor(y0 * P);
                            int px1 = (int) Math.floor((x0 + cs) * P), py1 = (int) Math.floor(y1 * P);
                            // A stored tint applies only when the sprite was marked tinted;
                            // otherwise -1 draws the sprite unchanged.
                            int tint = Boolean.TRUE.equals(TINTED.get(cB[k] - 1)) ? cT[k] : -1;
                            g.blitSprite(RenderPipelines.GUI_TEXTURED, sp, px0, py0, px1 - px0, py1 - py0, 0xFF000000 | tint);
                            // Textured cells are drawn one by one and never merged.
                            i++;
                            continue;
                        }
                    }
                    // Run-length merge: extends over following cells of the same color; in
                    // textured mode it stops at any cell that has an id.
                    int e = i + 1;
                    while (e < w && cCol[j * w + e] == c && (!tex || cB[j * w + e] == 0)) e++;
                    // Unknown cells (color 0) are drawn in the UNK color.
                    fillPx(sx(ox0 + i * step), y0, sx(ox0 + e * step), y1, c == 0 ? UNK : c);
                    i = e;
                }
            }

            // path
            if (flag("trail") && TRAIL.size() > 1) {
                double[] prev = null;
                for (double[] t : TRAIL) {
                    // A width of 2/P GUI units becomes 2 framebuffer pixels inside line().
                    if (prev != null) line(sx(prev[0]), sy(prev[1]), sx(t[0]), sy(t[1]), 0xCCFFFFFF, 2.0 / P);
                    prev = t;
                }
            }

            // The waypoint, arrow and UI drawing below uses plain GUI coordinates.
            g.pose().popMatrix();   // back to GUI coords for UI

            // waypoints ----
            String dim = Waypoints.dim(mc);
            if (flag("wps")) for (Waypoints.Wp wp : Waypoints.LIST) {
                if (wp.hidden || !dim.equals(wp.dim)) continue;
                int x = (int) sx(wp.x + 0.5), y = (int) sy(wp.z + 0.5);
                // Waypoints more than 20 GUI pixels off screen are skipped.
                if (x < -20 || y < -20 || x > width + 20 || y > height + 20) continue;
                int col = 0xFF000000 | wp.rgb;
                g.fill(x - 3, y - 10, x + 4, y - 4, col); g.fill(x - 2, y - 11, x + 3, y - 3, col); // teardrop-ish
                g.fill(x - 1, y - 3, x + 2, y - 1, col); g.fill(x, y - 1, x + 1, y + 1, col);
                // Punches a background-colored hole into the marker head.
                g.fill(x - 1, y - 8, x + 2, y - 6, BG);
                String nm = wp.name; int tw = font.width(nm);
                // (tw & 1) adds one pixel for odd text widths so the panel stays centered.
                g.fill(x - tw / 2 - 3, y - 24, x + tw / 2 + 3 + (tw & 1), y - 13, PANEL);
                g.text(font, nm, x - tw / 2, y - 22, TXT, false);
            }

            // you-are-here: an arrow pointing where you face ----
            double px = sx(mc.player.getX()), py = sy(mc.player.getZ());
            // The arrow is drawn with its tip toward -y; adding 180° to yaw makes yaw 0 (facing
            // +z) point down the screen, which is +z on the map.
            float ang = (float) Math.toRadians(mc.player.getYRot() + 180);
            g.pose().pushMatrix();
            g.pose().translate((float) px, (float) py);
            g.pose().rotate(ang);
            g.pose().scale(1.0f / P, 1.0f / P); // framebuffer px for the arrow
            // At least 6 framebuffer pixels, otherwise 6 GUI pixels' worth.
            int s = Math.max(6, (int) (6 * P));
            // A white outline pass, slightly wider per row than the blue fill drawn over it next.
            for (int r = 0; r < s * 2; r++) { int ww = (r * s / (s * 2)) + 1; g.fill(-ww - 1, -s + r - 1, ww + 2, -s + r + 1, 0xFFFFFFFF); }
            for (int r = 1; r < s * 2 - 1; r++) { int ww = r * s / (s * 2); g.fill(-ww, -s + r, ww + 1, -s + r + 1, 0xFF2F7DF6); }
            g.pose().popMatrix();

            // title ----
            String title = "Map  " + dim.replace("minecraft:", "").replace('_', ' ');
            // Title panel sized to the text width plus padding.
            g.fill(8, 8, 8 + font.width(title) + 12, 22, PANEL);
            g.text(font, title, 14, 11, TXT, false);

            // buttons (right column) ----
            int bs = 16, bx0 = width - 8 - bs, by0 = height - 8 - bs * 4 - 6;
            // Button rectangles are stored every frame so hit() matches what was drawn; buttons 2
            // and 3 sit 6 pixels lower to form a second group.
            for (int b = 0; b < 4; b++) {
                int x = bx0, y = by0 + b * bs + (b >= 2 ? 6 : 0);
                btn[b][0] = x; btn[b][1] = y; btn[b][2] = bs; btn[b][3] = bs;
                boolean hov = mx >= x && mx < x + bs && my >= y && my < y + bs;
                g.fill(x, y, x + bs, y + bs, hov ? 0xF0262A2F : PANEL);
                g.fill(x, y, x + bs, y + 1, LINE); g.fill(x, y + bs - 1, x + bs, y + bs, LINE);
                g.fill(x, y, x + 1, y + bs, LINE); g.fill(x + bs - 1, y, x + bs, y + bs, LINE);
                int cx = x + bs / 2, cy = y + bs / 2;
                if (b == 0) { g.fill(cx - 4, cy, cx + 4, cy + 1, TXT); g.fill(cx, cy - 4, cx + 1, cy + 4, TXT); } // +
                else if (b == 1) g.fill(cx - 4, cy, cx + 4, cy + 1, TXT); // −
                else if (b == 2) { // crosshair o (highlighted when following)
                    int col = follow ? 0xFF4C8DF7 : TXT;
                    g.fill(cx - 3, cy - 4, cx + 4, cy - 3, col); g.fill(cx - 3, cy + 4, cx + 4, cy + 5, col);
                    g.fill(cx - 4, cy - 3, cx - 3, cy + 4, col); g.fill(cx + 4, cy - 3, cx + 5, cy + 4, col);
                    g.fill(cx - 1, cy - 1, cx + 2, cy + 2, col);
                } else { // eye: ring, center dot, diagonal slash when coordinates are hidden
                    int ec = showCoords ? TXT : 0xFF6E7178;
                    g.fill(cx - 2, cy - 3, cx + 3, cy - 2, ec); g.fill(cx - 2, cy + 3, cx + 3, cy + 4, ec);
                    g.fill(cx - 4, cy - 2, cx - 2, cy - 1, ec); g.fill(cx + 3, cy - 2, cx + 5, cy - 1, ec);
                    g.fill(cx - 4, cy + 2, cx - 2, cy + 3, ec); g.fill(cx + 3, cy + 2, cx + 5, cy + 3, ec);
                    g.fill(cx - 5, cy - 1, cx - 4, cy + 2, ec); g.fill(cx + 5, cy - 1, cx + 6, cy + 2, ec);
                    g.fill(cx - 1, cy - 1, cx + 2, cy + 2, ec);
                    if (!showCoords) for (int q = -5; q <= 5; q++) g.fill(cx + q, cy - q, cx + q + 1, cy - q + 1, ec);
                }
            }

            // scale bar ----
            int[] nice = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000};
            // Falls back to the largest value when no nice length reaches 40 pixels.
            int blocks = nice[nice.length - 1];
            // Picks the smallest length at least 40 GUI pixels long: at zoom 2 that is 20 blocks
            // (40 px).
            for (int n : nice) { if (n * zoom >= 40) { blocks = n; break; } }
            int len = (int) Math.round(blocks * zoom);
            int x = 10, y = height - 12;
            // Integer division: 2000 becomes "2 km".
            String s1 = blocks >= 1000 ? blocks / 1000 + " km" : blocks + " m";
            g.fill(x - 2, y - 13, x + Math.max(len, font.width(s1)) + 4, y + 4, PANEL);
            g.fill(x, y, x + len, y + 1, TXT);
            g.fill(x, y - 3, x + 1, y + 1, TXT); g.fill(x + len - 1, y - 3, x + len, y + 1, TXT);
            g.text(font, s1, x, y - 11, DIM, false);

            // coordinate readout near the cursor ----
            if (showCoords && hit(mx, my) < 0) {
                int bx = (int) Math.floor(wx(mx)), bz = (int) Math.floor(wz(my));
                String s2 = "x " + bx + "   z " + bz;
                int hy = heightAt(bx, bz);
                // Height is shown only for cells with a remembered surface.
                if (hy != Short.MIN_VALUE) s2 += "   y " + hy;
                int tw = font.width(s2);
                g.fill(mx + 10, my + 10, mx + 22 + tw, my + 24, PANEL);
                g.text(font, s2, mx + 16, my + 13, TXT, false);
            }

            // Cleared so fillPx() and line() are not used outside a frame.
            g = null;
        }

        /**
         * All zero before the first frame; zero-size rectangles match no point in hit().
         */
        private final int[][] btn = new int[4][4]; // x,y,w,h

        /**
         * Draws a rotated unit square: translate to the start, rotate to the segment's angle,
         * stretch to its length and width, then shift half the width up so the line is centered.
         * Width is at least one framebuffer pixel.
         */
        private void line(double x0, double y0, double x1, double y1, int col, double w) {
            double dx = x1 - x0, dy = y1 - y0, len = Math.hypot(dx, dy);
            // Zero-length segments are skipped, which also avoids an undefined angle.
            if (len < 1e-4) return;
            g.pose().pushMatrix();
            g.pose().translate((float) (x0 * P), (float) (y0 * P));
            g.pose().rotate((float) Math.atan2(dy, dx));
            g.pose().scale((float) (len * P), (float) Math.max(1, w * P));
            g.pose().translate(0, -0.5f);
            g.fill(0, 0, 1, 1, col);
            g.pose().popMatrix();
        }

        /**
         * Returns the button index under the point, or -1.
         */
        private int hit(double mx, double my) {
            for (int b = 0; b < 4; b++)
                if (mx >= btn[b][0] && mx < btn[b][0] + btn[b][2] && my >= btn[b][1] && my < btn[b][1] + btn[b][3]) return b;
            return -1;
        }

        /**
         * Keeps the world point under the cursor fixed: for zoom 2→4 with the cursor 100 px right
         * of center at world x 150, camX becomes 150 - 100/4 = 125. A cursor within 2 px of center
         * only zooms and leaves follow unchanged.
         */
        private void zoomAt(double mx, double my, double factor) {
            double ax = wx(mx), az = wz(my);
            zoom = clampZoom(zoom * factor);
            if (Math.abs(mx - width / 2.0) < 2 && Math.abs(my - height / 2.0) < 2) return;
            follow = false;
            camX = ax - (mx - width / 2.0) / zoom;
            camZ = az - (my - height / 2.0) / zoom;
        }

        @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
            // One notch up multiplies the zoom by 1.2, one notch down divides by it.
            zoomAt(mx, my, Math.pow(1.2, sy));
            return true;
        }

        @Override public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
            // Stored for every button, so a drag starts from the click position.
            lastMx = e.x(); lastMy = e.y();
            if (e.button() != 0) return super.mouseClicked(e, dbl);
            int b = hit(e.x(), e.y());
            // The zoom buttons zoom around the center, so follow mode survives them.
            if (b == 0) { zoomAt(width / 2.0, height / 2.0, 1.5); return true; }
            if (b == 1) { zoomAt(width / 2.0, height / 2.0, 1 / 1.5); return true; }
            if (b == 2) { follow = true; CorzPack.toggleClick(true); return true; }
            if (b == 3) { showCoords = !showCoords; CorzPack.toggleClick(showCoords); return true; }
            // A double-click outside the buttons recenters without starting a drag.
            if (dbl) { follow = true; return true; }
            dragging = true;
            return true;
        }

        /**
         * The camera moves opposite to the mouse, scaled by zoom so the map follows the cursor
         * exactly.
         */
        @Override public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
            if (!dragging) return false;
            follow = false;
            camX -= (e.x() - lastMx) / zoom;
            camZ -= (e.y() - lastMy) / zoom;
            lastMx = e.x(); lastMy = e.y();
            return true;
        }

        /**
         * Ends any drag; the release is always consumed.
         */
        @Override public boolean mouseReleased(MouseButtonEvent e) { dragging = false; return true; }

        /**
         * M closes the map, C recenters, and = and - zoom about the current camera without
         * clearing follow.
         */
        @Override public boolean keyPressed(KeyEvent e) {
            if (e.key() == GLFW.GLFW_KEY_M /* M */) { onClose(); return true; }
            if (e.key() == GLFW.GLFW_KEY_C /* C */) { follow = true; return true; }
            if (e.key() == GLFW.GLFW_KEY_EQUAL /* = */) { zoom = clampZoom(zoom * 1.5); return true; }
            if (e.key() == GLFW.GLFW_KEY_MINUS /* - */) { zoom = clampZoom(zoom / 1.5); return true; }
            return super.keyPressed(e);
        }

        /**
         * Saves dirty regions whenever the map screen closes.
         */
        @Override
        public void removed() { saveAll(); }
    }
}
