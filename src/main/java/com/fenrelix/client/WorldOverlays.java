/*
 * Draws world-space gizmo overlays around the player: a chunk-boundary grid, colour-coded floor
 * squares showing how each free floor spot is lit, and squares marking where a held sapling could
 * be planted. Work is split between two entry points: tick rescans the nearby blocks every few
 * ticks and caches the results in the CELLS and TREES lists, while emit redraws every frame from
 * those caches. The chunk grid needs no cache and is built directly from the player position
 * inside emit. Each overlay runs only while its module in Modules is active, and emit also hands
 * off to Inspiration, Waypoints and WhereIs.
 */
package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/** 3D-world overlays drawn as Gizmos.
 *  1) Chunk grid around you, drawn as 16-block lines.
 *  2) Spawn-light: every free floor block near you, coloured by light kind, so you can
 *     see where to place torches.
 *  3) Tree-place: spots where a held sapling can be planted. */
public final class WorldOverlays {
    private WorldOverlays() {}

    /**
     * Masks alpha to 8 bits and colour to 24 bits before joining them, e.g. argb(0x46, 0x34D96B)
     * gives 0x4634D96B.
     */
    private static int argb(int a, int rgb) { return (a & 0xff) << 24 | (rgb & 0xffffff); }

    // ---- spawn-light cells (computed on the client tick) ------------------------
    /** kind 0 = mob-spawnable dark (red), 1 = sky-lit night zone (yellow), 2 = block-lit (green).
     *  block and sky hold the light levels shown as numbers. */
    private record Cell(int x, int y, int z, int kind, int block, int sky) {
        /**
         * Tree-place cells use this shorter form, so their block and sky light levels are always
         * 0.
         */
        Cell(int x, int y, int z, int kind) { this(x, y, z, kind, 0, 0); }
    }
    /**
     * Written only by tick and read by spawn; each scan builds a separate list and swaps it in at
     * the end, so between scans this holds the last complete result.
     */
    private static final List<Cell> CELLS = new ArrayList<>();
    /**
     * Counts only while the module is active and a level and player exist, because the early
     * return above the modulo check skips the increment.
     */
    private static int scanTick;

    public static void tick(Minecraft mc) {
        treeScan(mc);
        Modules.Module m = Modules.byId("spawnlight");
        // Clearing here means re-enabling the module shows nothing until the next scan finishes.
        if (!m.active() || mc.level == null || mc.player == null) { CELLS.clear(); return; }
        if (scanTick++ % 10 != 0) return;                      // ~0.5s

        // Scan radius in blocks, clamped to 3..24 whatever value the module holds.
        int r = Math.max(3, Math.min(24, m.o.val));
        boolean green = m.flag("green"), night = m.flag("night");
        ClientLevel level = mc.level;
        BlockPos p = mc.player.blockPosition();
        List<Cell> fresh = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos floor = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos head = new BlockPos.MutableBlockPos();

        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                // Keeps a circular footprint rather than the full square; for r = 3 that leaves 29
                // columns, each checked at 8 heights from dy = -4 to 3, so 232 positions.
                if (dx * dx + dz * dz > r * r) continue;
                for (int dy = -4; dy <= 3; dy++) {
                    pos.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
                    floor.set(pos.getX(), pos.getY() - 1, pos.getZ());
                    head.set(pos.getX(), pos.getY() + 1, pos.getZ());
                    BlockState fs = level.getBlockState(floor);
                    // The block below must offer a sturdy top face; pos itself is the air space a
                    // mob would stand in.
                    if (!fs.isFaceSturdy(level, floor, Direction.UP)) continue;   // needs solid ground
                    BlockState b1 = level.getBlockState(pos), b2 = level.getBlockState(head);
                    if (!b1.getCollisionShape(level, pos).isEmpty()) continue;     // feet space free
                    if (!b2.getCollisionShape(level, head).isEmpty()) continue;    // head space free
                    if (!b1.getFluidState().isEmpty()) continue;                   // not in fluid
                    int block = level.getBrightness(LightLayer.BLOCK, pos);
                    int sky = level.getBrightness(LightLayer.SKY, pos);
                    // A cell with any block light counts as block-lit (kind 2); otherwise sky
                    // light 0 marks it mob-spawnable dark (kind 0) and anything else is sky-lit
                    // (kind 1). For example block 0 / sky 0 gives 0, block 0 / sky 9 gives 1,
                    // block 5 / sky 0 gives 2.
                    int kind = block > 0 ? 2 : (sky == 0 ? 0 : 1);
                    // Dark cells are always kept; green and night cells appear only when their
                    // flags are set.
                    if (kind == 2 && !green) continue;
                    if (kind == 1 && !night) continue;
                    fresh.add(new Cell(pos.getX(), pos.getY(), pos.getZ(), kind, block, sky));
                    if (fresh.size() > 2600) break;                                // freeze-guard
                }
            }
        CELLS.clear();
        CELLS.addAll(fresh);
    }

    // ---- tree-place cache (a sapling item held in either hand) -------------------
    private static final List<Cell> TREES = new ArrayList<>();   // kind 2 = place valid, 0 = invalid
    private static int treeTick;
    private static final net.minecraft.world.level.block.state.BlockState SAPLING =
            net.minecraft.world.level.block.Blocks.OAK_SAPLING.defaultBlockState();

    /** Saplings whose species can grow as a two-by-two tree. */
    private static boolean giant(net.minecraft.world.level.block.Block b) {
        // Uses the registry path without its namespace, matched by substring, so
        // "dark_oak_sapling" matches "dark_oak".
        String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(b).getPath();
        return id.contains("spruce") || id.contains("jungle") || id.contains("dark_oak") || id.contains("pale_oak");
    }
    private static boolean isSapling(net.minecraft.world.item.ItemStack st) {
        if (st.isEmpty()) return false;
        String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(st.getItem()).getPath();
        // Matches on the item's registry path suffix, so any item whose path ends in "sapling" or
        // "propagule" counts.
        return id.endsWith("sapling") || id.endsWith("propagule");
    }
    private static net.minecraft.world.level.block.Block heldSapling(Minecraft mc) {
        // The main hand is checked first, so a sapling there wins over one in the off hand.
        for (net.minecraft.world.item.ItemStack st : new net.minecraft.world.item.ItemStack[]{
                mc.player.getMainHandItem(), mc.player.getOffhandItem()})
            if (isSapling(st)) return net.minecraft.world.level.block.Block.byItem(st.getItem());
        return null;
    }

    private static void treeScan(Minecraft mc) {
        Modules.Module m = Modules.byId("treeplace");
        if (!m.active() || mc.level == null || mc.player == null) { TREES.clear(); return; }
        // Runs every fifth tick; treeTick has already been incremented on this line, so the value
        // seen below is one higher.
        if (treeTick++ % 5 != 0) return;
        net.minecraft.world.level.block.Block held = heldSapling(mc);
        // After the increment on the previous line treeTick is 1 past a multiple of 5, so this
        // logs on every twentieth scan, i.e. once per 100 counted ticks.
        if (treeTick % 100 == 1) LoggerFactory.getLogger("Noway")
            .info("[Noway] tree place: held={} cells={}", held, TREES.size());
        // Without a sapling the scan stops only when "holding" is set; otherwise it goes on with
        // held null, hid empty and the single-tree checks.
        if (held == null) { if (m.flag("holding")) { TREES.clear(); return; } }

        // Scan radius clamped to 2..16, using the same circular footprint and eight height layers
        // as the spawn-light scan.
        int r = Math.max(2, Math.min(16, m.o.val));
        String hid = held == null ? "" : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(held).getPath();
        // Species matched here are checked against a 2x2 footprint; every other sapling, including
        // spruce and no sapling at all, takes the single-tree path.
        boolean square = hid.contains("dark_oak") || hid.contains("pale_oak") || hid.contains("jungle");
        ClientLevel level = mc.level;
        BlockPos p = mc.player.blockPosition();
        List<Cell> fresh = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos floor = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos q = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > r * r) continue;
                for (int dy = -4; dy <= 3; dy++) {
                    pos.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
                    floor.set(pos.getX(), pos.getY() - 1, pos.getZ());
                    // An oak sapling state is used as the ground test for every species, so
                    // placement soil is judged by oak rules.
                    if (!SAPLING.canSurvive(level, pos)) continue;                 // correct / sturdy ground
                    if (!level.getBlockState(pos).isAir() && !level.getBlockState(pos).canBeReplaced()) continue;
                    if (!level.getBlockState(pos).getFluidState().isEmpty()) continue;
                    if (square) {
                        // a 2x2 fits if one of the four footprints containing this block is all yours or free.
                        boolean ok = false;
                        // The offsets ox, oz in {-1, 0} choose which corner of a 2x2 square pos
                        // occupies; for pos (10, 64, 10) and ox = -1, oz = 0 the square covers x
                        // 9..10 and z 10..11. The loop stops at the first square that passes.
                        for (int ox = -1; ox <= 0 && !ok; ox++) for (int oz = -1; oz <= 0 && !ok; oz++) {
                            boolean all = true;
                            for (int ax = 0; ax <= 1 && all; ax++) for (int az = 0; az <= 1 && all; az++) {
                                q.set(pos.getX() + ox + ax, pos.getY(), pos.getZ() + oz + az);
                                net.minecraft.world.level.block.state.BlockState st = level.getBlockState(q);
                                // Saplings of the held kind already in the square count as part of
                                // it, so a partly planted 2x2 still shows valid.
                                boolean mine = st.getBlock() == held;
                                boolean free = (st.isAir() || st.canBeReplaced()) && st.getFluidState().isEmpty()
                                    && SAPLING.canSurvive(level, q);
                                if (!mine && !free) all = false;
                            }
                            if (all) ok = true;
                        }
                        fresh.add(new Cell(pos.getX(), pos.getY(), pos.getZ(), ok ? 2 : 0));
                    } else {
                        // single trees: invalid if another sapling stands nearby. "wide" checks a 9x9x3 box,
                        // the default a 7x7x3 box.
                        int near = m.flag("wide") ? 4 : 3;
                        boolean bad = false;
                        for (int ax = -near; ax <= near && !bad; ax++)
                            for (int az = -near; az <= near && !bad; az++)
                                for (int ay = -1; ay <= 1 && !bad; ay++) {
                                    // The spot itself is skipped so only other saplings within the
                                    // box can mark it invalid.
                                    if (ax == 0 && az == 0 && ay == 0) continue;
                                    q.set(pos.getX() + ax, pos.getY() + ay, pos.getZ() + az);
                                    if (level.getBlockState(q).getBlock() instanceof net.minecraft.world.level.block.SaplingBlock) bad = true;
                                }
                        Math.max(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
                        int kind = bad ? 0 : 2;
                        fresh.add(new Cell(pos.getX(), pos.getY(), pos.getZ(), kind));
                    }
                    if (fresh.size() > 2000) break;
                }
            }
        TREES.clear(); TREES.addAll(fresh);
    }

    /**
     * Draws one inset square per cached tree cell; invalid spots get a more opaque fill (0x82)
     * than valid ones (0x46), and their outline is stronger too.
     */
    private static void trees() {
        boolean top = Modules.byId("treeplace").flag("always");
        for (Cell c : TREES) {
            int rgb = c.kind() == 0 ? 0xFF3B30 : (c.kind() == 1 ? 0xFF9A2E : 0x34D96B);
            int fill = argb(c.kind() == 0 ? 0x82 : (c.kind() == 1 ? 0x64 : 0x46), rgb);
            int line = argb(c.kind() == 2 ? 0x8C : 0xDC, rgb);
            double y = c.y() + 0.02;
            // Insetting each edge by 0.06 leaves a 0.12-block gap between neighbouring squares so
            // adjacent cells stay distinguishable.
            double x0 = c.x() + 0.06, x1 = c.x() + 0.94, z0 = c.z() + 0.06, z1 = c.z() + 0.94;
            var g = Gizmos.rect(new Vec3(x0, y, z0), new Vec3(x1, y, z0), new Vec3(x1, y, z1), new Vec3(x0, y, z1),
                    GizmoStyle.strokeAndFill(line, 1.2f, fill));
            if (top) g.setAlwaysOnTop();
        }
    }

    public static void emit(Minecraft mc, double camX, double camY, double camZ) {
        // Nothing is drawn without a level and player, including the delegated overlays at the
        // end.
        if (mc.level == null || mc.player == null) return;
        if (Modules.byId("chunks").active()) chunks(mc);
        if (Modules.byId("spawnlight").active()) spawn(mc);
        if (Modules.byId("treeplace").active()) trees();
        Inspiration.emit(mc);
        Waypoints.emit(mc);
        WhereIs.emit(mc);
    }

    // cached number strings and text styles for the light-level labels.
    private static final String[] LIGHT_TEXT = new String[16];
    /**
     * Indexed by cell kind, matching the red / yellow / green order used for the floor squares.
     */
    private static final net.minecraft.gizmos.TextGizmo.Style[] LIGHT_STYLE = new net.minecraft.gizmos.TextGizmo.Style[3];
    private static final net.minecraft.gizmos.TextGizmo.Style SKY_STYLE =
        net.minecraft.gizmos.TextGizmo.Style.forColorAndCentered(0xFFD8DEE6).withScale(0.22f);
    static {
        for (int i = 0; i < 16; i++) LIGHT_TEXT[i] = Integer.toString(i);
        int[] rgb = {0xFF6A60, 0xFFD35C, 0x5CEB8A}; // mob-spawn / night / block-lit
        for (int i = 0; i < 3; i++)
            LIGHT_STYLE[i] = net.minecraft.gizmos.TextGizmo.Style.forColorAndCentered(0xFF000000 | rgb[i]).withScale(0.42f);
    }

    private static void spawn(Minecraft mc) {
        Modules.Module m = Modules.byId("spawnlight");
        boolean top = m.flag("always");
        boolean numbers = m.flag("numbers");
        boolean skyToo = m.flag("sky");
        // Label radius in blocks, clamped to 2..16 and compared as a squared distance below to
        // avoid a square root.
        int nr = Math.max(2, Math.min(16, m.num("Numbers range")));
        double nr2 = (double) nr * nr;
        net.minecraft.world.phys.Vec3 pl = mc.player.position();
        for (Cell c : CELLS) {
            if (numbers) {
                // fixed-size world text on every cell within close range, so you can
                // walk the floor and read where light is insufficient.
                double dx = c.x() + 0.5 - pl.x, dy = c.y() - pl.y, dz = c.z() + 0.5 - pl.z;
                // This distance is measured in 3D from the player's feet, unlike the scan, which
                // limits only horizontal distance.
                if (dx * dx + dy * dy + dz * dz <= nr2) {
                    // Light values are clamped to 0..15 before indexing so a stray value cannot go
                    // outside the cached text array.
                    var t = Gizmos.billboardText(LIGHT_TEXT[Math.max(0, Math.min(15, c.block()))],
                            new Vec3(c.x() + 0.5, c.y() + 0.30, c.z() + 0.5), LIGHT_STYLE[c.kind()]);
                    if (top) t.setAlwaysOnTop();
                    if (skyToo) {
                        // The sky level sits higher at 0.62 so it stacks above the block-light
                        // label at 0.30 instead of overlapping it.
                        var s = Gizmos.billboardText(LIGHT_TEXT[Math.max(0, Math.min(15, c.sky()))],
                                new Vec3(c.x() + 0.5, c.y() + 0.62, c.z() + 0.5), SKY_STYLE);
                        if (top) s.setAlwaysOnTop();
                    }
                }
            }
            int rgb = c.kind() == 0 ? 0xFF3B30 : (c.kind() == 1 ? 0xFFC83B : 0x34D96B);
            // Dark cells get the most opaque fill (0x78) and block-lit cells the faintest (0x3E),
            // so unsafe floor stands out most.
            int fill = argb(c.kind() == 0 ? 0x78 : (c.kind() == 1 ? 0x69 : 0x3E), rgb);
            int line = argb(c.kind() == 2 ? 0x78 : 0xD2, rgb);
            double y = c.y() + 0.02;                                   // sit flush on the floor
            double x0 = c.x() + 0.06, x1 = c.x() + 0.94, z0 = c.z() + 0.06, z1 = c.z() + 0.94;
            var g = Gizmos.rect(new Vec3(x0, y, z0), new Vec3(x1, y, z0), new Vec3(x1, y, z1), new Vec3(x0, y, z1),
                GizmoStyle.strokeAndFill(line, 1.2f, fill));
            if (top) g.setAlwaysOnTop();
        }
    }

    // ---- chunk grid -------------------------------------------------------------
    private static void chunks(Minecraft mc) {
        Modules.Module m = Modules.byId("chunks");
        // Half-size of the grid in chunks, clamped to 1..6; with R = 2 the grid spans 5x5 chunks
        // and draws 6x6 boundary posts.
        int R = Math.max(1, Math.min(6, m.o.val));               // grid half-size, in chunks
        boolean walls = m.flag("walls"), levels = m.flag("levels"), top = m.flag("always");
        int rgb = Modules.rgb(m);

        Vec3 pl = mc.player.position();
        // The arithmetic shift floors negative coordinates, e.g. x = -1 gives chunk -1 and x = 17
        // gives chunk 1.
        int cx = (int) Math.floor(pl.x) >> 4, cz = (int) Math.floor(pl.z) >> 4;   // player's chunk
        // Rounds down to a multiple of 16, e.g. y = 70.3 gives 64, which puts the vertical range
        // below at 16..128.
        int base = (int) Math.floor(pl.y / 16.0) * 16;                            // 16-stack of the player
        int y0 = base - 48, y1 = base + 64;                                       // height slab around the player
        // Grid extents in blocks; for cx = 3 and R = 2 they run from 16 to 96.
        int minX = (cx - R) * 16, maxX = (cx + R + 1) * 16;
        int minZ = (cz - R) * 16, maxZ = (cz + R + 1) * 16;

        int bright = argb(0xFF, rgb), mid = argb(0x96, rgb), dim = argb(0x46, rgb);

        // vertical lines at every chunk boundary in view (the faint grid) …
        for (int gx = cx - R; gx <= cx + R + 1; gx++)
            for (int gz = cz - R; gz <= cz + R + 1; gz++) {
                // True only for the four corner posts of the player's own chunk, which are drawn
                // thicker and brighter.
                boolean own = (gx == cx || gx == cx + 1) && (gz == cz || gz == cz + 1);
                var l = Gizmos.line(new Vec3(gx * 16, y0, gz * 16), new Vec3(gx * 16, y1, gz * 16),
                        own ? bright : dim, own ? 3f : 1.2f);
                if (top) l.setAlwaysOnTop();
            }
        // … and horizontal grid lines at the bottom and top of the player's 16-block section.
        for (int y = base; y <= base + 16; y += 16) {
            for (int gx = cx - R; gx <= cx + R + 1; gx++) {
                var l = Gizmos.line(new Vec3(gx * 16, y, minZ), new Vec3(gx * 16, y, maxZ),
                        (gx == cx || gx == cx + 1) ? mid : dim, (gx == cx || gx == cx + 1) ? 2f : 1f);
                if (top) l.setAlwaysOnTop();
            }
            for (int gz = cz - R; gz <= cz + R + 1; gz++) {
                var l = Gizmos.line(new Vec3(minX, y, gz * 16), new Vec3(maxX, y, gz * 16),
                        (gz == cz || gz == cz + 1) ? mid : dim, (gz == cz || gz == cz + 1) ? 2f : 1f);
                if (top) l.setAlwaysOnTop();
            }
        }

        // highlight the single chunk you stand in: a vertical wall quad on each of its four
        // sides plus a horizontal level ring every 16 blocks, all on the player's chunk.
        double x0 = cx * 16, x1 = x0 + 16, z0 = cz * 16, z1 = z0 + 16;
        if (walls) {
            // Low alpha (0x1A) keeps the walls faint enough to see through.
            int fill = argb(0x1A, rgb);
            // the four side faces of the current chunk column
            Gizmos.rect(new Vec3(x0, y0, z0), new Vec3(x1, y0, z0), new Vec3(x1, y1, z0), new Vec3(x0, y1, z0), GizmoStyle.fill(fill));
            Gizmos.rect(new Vec3(x0, y0, z1), new Vec3(x1, y0, z1), new Vec3(x1, y1, z1), new Vec3(x0, y1, z1), GizmoStyle.fill(fill));
            Gizmos.rect(new Vec3(x0, y0, z0), new Vec3(x0, y0, z1), new Vec3(x0, y1, z1), new Vec3(x0, y1, z0), GizmoStyle.fill(fill));
            Gizmos.rect(new Vec3(x1, y0, z0), new Vec3(x1, y0, z1), new Vec3(x1, y1, z1), new Vec3(x1, y1, z0), GizmoStyle.fill(fill));
        }
        if (levels) {
            // Steps from y0 to y1 inclusive, giving eight rings across the 112-block range, with
            // the ring at base drawn bright and wider.
            for (int y = y0; y <= y1; y += 16) {
                int col = (y == base) ? bright : mid;
                float w = (y == base) ? 3f : 1.6f;
                Gizmos.line(new Vec3(x0, y, z0), new Vec3(x1, y, z0), col, w);
                Gizmos.line(new Vec3(x1, y, z0), new Vec3(x1, y, z1), col, w);
                Gizmos.line(new Vec3(x1, y, z1), new Vec3(x0, y, z1), col, w);
                Gizmos.line(new Vec3(x0, y, z1), new Vec3(x0, y, z0), col, w);
            }
        }
    }
}
