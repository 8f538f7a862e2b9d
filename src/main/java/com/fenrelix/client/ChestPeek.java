package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3x2fStack;

/**
 * Chest Peek - look at a container you opened before and a hologram shows what was inside and how long ago
 * you saw it.
 *
 * How the store fills itself:
 *  - every container you open from a block is recorded from the screen it opens: slot for slot what was
 *    in it and when. The contents are read when the screen closes, not when it opens, because the slots
 *    are only filled in after the screen appears.
 *  - double chests are recorded once and cover both halves: looking at either half finds the same record.
 *  - the record matches the screen by slot count (the block's container size, doubled for a double chest,
 *    27 for an ender chest) so a screen that does not fit the block never lands in the store.
 *  - only blocks you opened are recorded; nothing is scanned from a distance.
 *
 * Toggle "save" off and the memory only lives for the current session.
 *
 * Look at a recorded container and the hologram shows how full it is, its most common item, how long ago
 * it was seen, a few info rows and the whole grid laid out like the container itself.
 */
public final class ChestPeek {
    private ChestPeek() {}

    private static final String ID = "chestpeek";
    private static final String ENDER = "ender";
    /**
     * Upper bound on stored records. put() appends new records at the end and evicts from index 0,
     * so the least recently recorded container goes first.
     */
    private static final int CAP = 2000;
    private static final float GRID_SCALE = 0.75F;
    private static final int OFF = 26;

    /* the classes below ARE the on-disk format: field names are written to noway-chestpeek.json as they are */
    /** One recorded slot: where it was, what it was, how big the stack was. */
    static final class It {
        /**
         * Slot index among the container's own slots only, counted from 0 with the player
         * inventory left out. Gson reads a renamed field as its default, so renaming any field
         * here empties it in existing files.
         */
        int s;
        int n;
        int dmg;
        String id;
        String nm;
        boolean f;
    }

    /** One container: where it is, its name, how big it is, what was in it and when it was seen. */
    static final class Entry {
        /**
         * World key from world(); d is the dimension id, or "ender" for ender chests. Ender
         * records leave x/y/z at 0 and have one record per world.
         */
        String w;
        String d;
        String name;
        int x;
        int y;
        int z;
        int ox;
        int oy;
        int oz;
        int size;
        int opens;
        boolean two;
        long t;
        List<It> items = new ArrayList<>();
        /**
         * Gson skips transient fields, so after a load both caches start null and are rebuilt on
         * first use. A record's contents never change after it is made, so the caches never go
         * stale.
         */
        transient ItemStack[] stacks;
        transient Stats stats;
    }

    /** Numbers for the info rows of one container, built once per record and kept as long as it lives. */
    private record Stats(int used, int total, int kinds, float full, String most, int mostN) {}

    /** The block being looked at: the recorded entry if there is one, the block either way. */
    private record Target(Entry e, BlockPos pos, BlockPos other) {}

    private static final List<Entry> ALL = new ArrayList<>();
    private static final Map<String, Entry> IDX = new HashMap<>();
    private static boolean loaded;
    private static final Holo.Anim ANIM = new Holo.Anim();
    /* the last block used with right click, to tie the screen that appears shortly after to the block */
    private static BlockPos lastUse;
    private static long lastUseAt;
    private static Screen hooked;

    private static final Gson GSON = new GsonBuilder().create();
    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("noway-chestpeek.json");
    private static final ScheduledExecutorService IO =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "noway-chestpeek");
                t.setDaemon(true);
                return t;
            });
    /**
     * Coalesces saves: any number of changes within the 600 ms delay produce a single write.
     */
    private static final AtomicBoolean QUEUED = new AtomicBoolean();
    /**
     * The IO thread writes only this copy, never ALL, which keeps changing on the calling thread.
     */
    private static volatile List<Entry> snap = List.of();

    public static Modules.Module module() {
        return new Modules.Module(ID, "Chest Peek",
                "Look at a chest you opened before: a hologram shows what was inside and how long ago you saw it", true)
                .flag("save", true).flag("hint", false);
    }

    public static boolean on() {
        // Any failure looking up the module, such as the module not being registered, counts as
        // off.
        try { return Modules.byId(ID).active(); } catch (RuntimeException e) { return false; }
    }

    private static boolean flag(String key, boolean def) {
        try { return Modules.byId(ID).flag(key); } catch (RuntimeException e) { return def; }
    }

    /** Whether a record exists for the container at this block. */
    public static boolean covers(Minecraft mc, BlockPos pos) {
        if (!on() || mc.level == null || pos == null) return false;
        load();
        return find(mc, pos, mc.level.getBlockState(pos)) != null;
    }

    /* ---------------------------------------------------------------- recording */

    /**
     * Two hooks, nothing polled. Right click tells us which block the screen came from (the crosshair is
     * the fallback). Then the screen init event remembers the screen, and its remove event, which runs
     * when the slots have already been filled, reads the real contents.
     */
    public static void hook() {
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (world.isClientSide()) {
                lastUse = hit.getBlockPos().immutable();
                lastUseAt = System.currentTimeMillis();
            }
            // PASS never consumes the click, so the block still opens normally.
            return InteractionResult.PASS;
        });
        ScreenEvents.AFTER_INIT.register((mc, s, w, h) -> {
            // Screens run init again on resize. Without this check a second remove listener would
            // be registered and the contents recorded twice.
            if (s == hooked || !(s instanceof AbstractContainerScreen<?> cs)) return;
            if (s instanceof InventoryScreen || s instanceof CreativeModeInventoryScreen
                    || !on() || mc.level == null) return;
            BlockPos pos = null;
            // A right click older than 3 s is not trusted to belong to this screen; the crosshair
            // is used instead.
            if (lastUse != null && System.currentTimeMillis() - lastUseAt < 3000L) pos = lastUse;
            else {
                HitResult hit = mc.hitResult;
                if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK)
                    pos = bh.getBlockPos().immutable();
            }
            // Cleared so a later screen can never be tied to this click.
            lastUse = null;
            if (pos == null) return;
            BlockState st = mc.level.getBlockState(pos);
            int expect = expected(mc.level, pos, st);
            if (expect <= 0) return;
            hooked = s;
            // World, dimension and the partner half are captured now, so the record is keyed to
            // where the screen was opened even if it is removed after those change.
            BlockPos p = pos;
            BlockPos other = other(st, pos);
            String w0 = world(mc);
            // Ender chest contents do not depend on which ender chest block is used, so all of
            // them share one key per world.
            String d0 = st.getBlock() instanceof EnderChestBlock ? ENDER : dim(mc);
            ScreenEvents.remove(s).register(sc -> {
                if (hooked == sc) hooked = null;
                record(cs, w0, d0, p, other, expect);
            });
        });
    }

    private static void record(AbstractContainerScreen<?> cs, String w, String d,
                               BlockPos p, BlockPos other, int expect) {
        try {
            /* only the container's own slots, not the player inventory at the bottom */
            List<net.minecraft.world.inventory.Slot> box = new ArrayList<>();
            for (net.minecraft.world.inventory.Slot s : cs.getMenu().slots)
                if (!(s.container instanceof Inventory)) box.add(s);
            // A screen whose slot count differs from the block's, for example a single chest's 27
            // against an expected 54, is never stored.
            if (box.size() != expect) return;
            // Loading first is needed because the next save writes ALL. Without it, the file would
            // be replaced by only the records of this session.
            load();
            Entry e = new Entry();
            e.w = w;
            e.d = d;
            e.size = expect;
            e.t = System.currentTimeMillis();
            e.name = cs.getTitle().getString();
            if (!ENDER.equals(d)) {
                e.x = p.getX();
                e.y = p.getY();
                e.z = p.getZ();
                if (other != null) {
                    e.two = true;
                    e.ox = other.getX();
                    e.oy = other.getY();
                    e.oz = other.getZ();
                }
            }
            // Empty slots are skipped, but i is kept as the slot index so positions survive.
            for (int i = 0; i < box.size(); i++) {
                ItemStack st = box.get(i).getItem();
                if (st.isEmpty()) continue;
                It it = new It();
                it.s = i;
                it.n = st.getCount();
                it.id = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
                Component cn = st.get(DataComponents.CUSTOM_NAME);
                if (cn != null) it.nm = cn.getString();
                it.f = st.hasFoil();
                if (st.isDamageableItem()) it.dmg = st.getDamageValue();
                e.items.add(it);
            }
            /* re-opening replaces old contents: keep newest state, but carry over how often it was seen */
            Entry old = IDX.get(ENDER.equals(d) ? w + "|" + ENDER : key(w, d, p));
            e.opens = (old == null ? 0 : old.opens) + 1;
            put(e);
            changed();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The slot count the container at this block has, doubled for a double chest; 27 for an ender chest,
     * -1 when the block holds no container.
     */
    private static int expected(Level lvl, BlockPos pos, BlockState st) {
        // 27 regardless of any block entity.
        if (st.getBlock() instanceof EnderChestBlock) return 27;
        if (lvl.getBlockEntity(pos) instanceof Container c) {
            int n = c.getContainerSize();
            // Example: each half of a double chest reports 27, so the combined screen expects 54.
            return other(st, pos) != null ? n * 2 : n;
        }
        return -1;
    }

    /** The other half of a double chest, or null. The combined screen is twice a single chest. */
    private static BlockPos other(BlockState st, BlockPos pos) {
        if (st.getBlock() instanceof ChestBlock && st.hasProperty(ChestBlock.TYPE)
                && st.getValue(ChestBlock.TYPE) != ChestType.SINGLE)
            return ChestBlock.getConnectedBlockPos(pos, st).immutable();
        return null;
    }

    /* ---------------------------------------------------------------- index */

    private static String key(String w, String d, BlockPos p) {
        // asLong packs x, y and z into one long, so the key is exact per block.
        return w + "|" + d + "|" + p.asLong();
    }

    /** Every index key a record answers to: two for a double chest, one for the rest. */
    private static List<String> keys(Entry e) {
        if (ENDER.equals(e.d)) return List.of(e.w + "|" + ENDER);
        // Built with the static asLong so these keys match key(w, d, p) exactly.
        String a = e.w + "|" + e.d + "|" + BlockPos.asLong(e.x, e.y, e.z);
        return e.two ? List.of(a, e.w + "|" + e.d + "|" + BlockPos.asLong(e.ox, e.oy, e.oz))
                     : List.of(a);
    }

    /**
     * Every record under either key is dropped first. A chest that turned from single to double,
     * or back, therefore leaves no older record behind on either half.
     */
    private static void put(Entry e) {
        for (String k : keys(e)) {
            Entry old = IDX.get(k);
            if (old != null) drop(old);
        }
        ALL.add(e);
        for (String k : keys(e)) IDX.put(k, e);
        while (ALL.size() > CAP) drop(ALL.get(0));
    }

    private static void drop(Entry e) {
        ALL.remove(e);
        // Removes a key only while it still maps to this record, so a newer record sharing that
        // key keeps it.
        for (String k : keys(e)) IDX.remove(k, e);
    }

    private static Entry find(Minecraft mc, BlockPos pos, BlockState st) {
        String w = world(mc);
        return IDX.get(st.getBlock() instanceof EnderChestBlock ? w + "|" + ENDER
                                                                : key(w, dim(mc), pos));
    }

    /* ---------------------------------------------------------------- keys */

    private static Object wFor;
    private static String wKey = "?";

    private static String world(Minecraft mc) {
        // Cached by the identity of the server object. Without a server, k is null, every call
        // recomputes, and the key stays "?".
        Object k = mc.getCurrentServer() != null ? mc.getCurrentServer()
                : mc.getSingleplayerServer();
        if (k != null && k == wFor) return wKey;
        wFor = k;
        wKey = "?";
        ServerData sd = mc.getCurrentServer();
        // Trimmed and lower-cased, so the same address typed differently maps to one key.
        // Singleplayer worlds use the save folder's name instead.
        if (sd != null && sd.ip != null) wKey = "mp:" + sd.ip.trim().toLowerCase(Locale.ROOT);
        else if (mc.getSingleplayerServer() != null)
            try {
                wKey = "sp:" + mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT)
                        .toAbsolutePath().normalize().getFileName();
            } catch (Exception ignored) { }
        return wKey;
    }

    private static Object dFor;
    private static String dKey = "";

    private static String dim(Minecraft mc) {
        // Recomputed only when the level object changes, such as on a dimension switch or rejoin.
        if (mc.level != dFor) {
            dFor = mc.level;
            dKey = mc.level == null ? "" : mc.level.dimension().identifier().toString();
        }
        return dKey;
    }

    /* ---------------------------------------------------------------- store */

    private static void load() {
        if (loaded) return;
        // Set before reading, so a missing or broken file is tried once per session. With "save"
        // off nothing is read, and the file is read once "save" is switched on.
        if (!flag("save", true)) return;
        loaded = true;
        // Records taken earlier this session are newer than the file, so they are put back last.
        List<Entry> mine = new ArrayList<>(ALL);
        try {
            if (!Files.exists(FILE)) return;
            List<Entry> l = GSON.fromJson(Files.readString(FILE),
                    new TypeToken<List<Entry>>() {}.getType());
            if (l == null) return;
            for (Entry e : l)
                if (e != null && e.w != null && e.d != null && e.size > 0) {
                    if (e.items == null) e.items = new ArrayList<>();
                    // Goes through put(), so duplicates collapse and a file holding more than 2000
                    // records keeps the last 2000 in list order.
                    put(e);
                }
        } catch (Exception ignored) {
        } finally {
            for (Entry e : mine) put(e);
        }
    }

    private static void changed() {
        if (!flag("save", true)) return;
        // Copied here so the write never iterates ALL while it changes.
        snap = List.copyOf(ALL);
        if (QUEUED.compareAndSet(false, true)) IO.schedule(ChestPeek::write, 600, TimeUnit.MILLISECONDS);
    }

    private static void write() {
        // Reset before snap is read, so a change arriving during the write schedules another
        // write.
        QUEUED.set(false);
        try {
            // Written to a temporary file and moved over the real one, so readers never see a
            // half-written file. A plain move is the fallback where an atomic move is unsupported.
            Path tmp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(snap));
            try {
                Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atom) {
                Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ignored) { }
    }

    /* ---------------------------------------------------------------- derived data */

    private static ItemStack[] stacks(Entry e) {
        if (e.stacks != null) return e.stacks;
        ItemStack[] out = new ItemStack[e.size];
        for (It it : e.items) {
            // Entries whose slot falls outside 0..size-1 are ignored, so a record cannot index
            // past the array.
            if (it == null || it.id == null || it.s < 0 || it.s >= e.size) continue;
            Identifier id = Identifier.tryParse(it.id);
            Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
            if (item == null || item == Items.AIR) continue;
            // A stored count of 0 or less still shows as 1.
            ItemStack st = new ItemStack(item, Math.max(1, it.n));
            if (it.nm != null) st.set(DataComponents.CUSTOM_NAME, Component.literal(it.nm));
            // Only the glint is restored, not what caused it.
            if (it.f) st.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            if (it.dmg > 0 && st.isDamageableItem()) st.setDamageValue(it.dmg);
            out[it.s] = st;
        }
        e.stacks = out;
        return out;
    }

    private static Stats stats(Entry e) {
        if (e.stats != null) return e.stats;
        Map<String, Integer> by = new HashMap<>();
        int used = 0;
        int total = 0;
        float full = 0;
        for (ItemStack st : stacks(e)) {
            if (st == null) continue;
            used++;
            total += st.getCount();
            // Counts partial stacks. Example: 32 of a 64-stack item plus 16 of a 16-stack item
            // gives 0.5 + 1.0 = 1.5 stacks.
            full += st.getCount() / (float) Math.max(1, st.getMaxStackSize());
            by.merge(st.getHoverName().getString(), st.getCount(), Integer::sum);
        }
        String most = "";
        int mostN = 0;
        // Grouped by display name, so custom-named items count apart. On a tie, HashMap order
        // decides.
        for (Map.Entry<String, Integer> en : by.entrySet())
            if (en.getValue() > mostN) {
                mostN = en.getValue();
                most = en.getKey();
            }
        return e.stats = new Stats(used, total, by.size(), full, most, mostN);
    }

    /* ---------------------------------------------------------------- target */

    private static Target look(Minecraft mc) {
        if (!(mc.hitResult instanceof BlockHitResult bh) || mc.hitResult.getType() != HitResult.Type.BLOCK)
            return null;
        BlockPos pos = bh.getBlockPos();
        BlockState st = mc.level.getBlockState(pos);
        int expect = expected(mc.level, pos, st);
        BlockPos other = expect > 0 ? other(st, pos) : null;
        Entry e = find(mc, pos, st);
        if (e != null) {
            /* a record that no longer fits what is now in the world is stale: the chest was destroyed or
               replaced by something else, so the old contents must not be drawn over their face */
            boolean ok = expect > 0 && e.size == expect;
            if (ok && !ENDER.equals(e.d))
                ok = e.two ? other != null && IDX.get(key(e.w, e.d, other)) == e : other == null;
            if (!ok) {
                drop(e);
                changed();
                e = null;
            }
        }
        /* no record: only storage blocks get a hint, and only when the hint flag is switched on */
        if (e == null && (expect <= 0 || !flag("hint", false))) return null;
        BlockPos a = pos.immutable();
        BlockPos b = other;
        // The halves are ordered by packed position, so looking at either half of a double chest
        // gives an equal Target.
        if (b != null && b.asLong() < a.asLong()) {
            BlockPos t = a;
            a = b;
            b = t;
        }
        return new Target(e, a, b);
    }

    /* ---------------------------------------------------------------- draw */

    public static void draw(GuiGraphicsExtractor g, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.options.hideGui || !on()) {
            ANIM.reset();
            return;
        }
        load();
        // Nothing is targeted while any screen is open.
        if (!ANIM.update(mc.screen == null ? look(mc) : null)) return;

        final Target tg = (Target) ANIM.target;
        AABB box = bounds(mc, tg.pos());
        if (tg.other() != null) box = box.minmax(bounds(mc, tg.other()));
        int[] sb = Holo.projectBox(g, mc, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        if (sb == null) return;

        final Font font = PlainFont.get();
        final float t = ANIM.t();
        final float open = ANIM.open;
        final float A = ANIM.alpha();
        int x0 = sb[0];
        int y0 = sb[1];
        int x1 = sb[2];
        int y1 = sb[3];
        int ay = (y0 + y1) / 2;

        Holo.frame(g, x0, y0, x1, y1, t, A);

        if (tg.e() == null) {
            String name = mc.level.getBlockState(tg.pos()).getBlock().getName().getString();
            String sub = "not scanned yet - open once";
            int w = Holo.titleWidth(font, name, null, sub);
            int[] pl = place(g, x0, x1, ay, w, OFF);
            boolean right = pl[2] == 1;
            Holo.leader(g, right ? x1 : x0, ay, pl[0], w, Holo.zoomY(pl[1], pl[1] + 13), right, open, A);
            float a1 = ANIM.stage(0);
            Holo.zoom(g, pl[0], pl[1], w, right);
            if (a1 > 0.02F)
                Holo.title(g, font, Math.round(pl[0] + Holo.slide(open, right)), pl[1], w, name, null, sub, a1);
            Holo.unzoom(g);
            return;
        }

        Entry e = tg.e();
        Stats s = stats(e);
        // Clamped to 0 in case the clock has moved back since the record was taken.
        long ago = Math.max(0, (System.currentTimeMillis() - e.t) / 1000L);
        String name = clip(font, e.name != null && !e.name.isEmpty() ? e.name : "Container", 150);
        String right0 = s.used() + "/" + e.size;
        String sub = "seen " + ago(ago) + " ago";
        Vec3 c = box.getCenter();
        List<Holo.Row> rows = new ArrayList<>();
        // Example: 13 of 27 slots used gives "48 %".
        rows.add(new Holo.Row("fill", Math.round(s.used() * 100F / e.size) + " %", s.used() / (float) e.size));
        rows.add(new Holo.Row("items", String.format(Locale.ROOT, "%,d", s.total())));
        rows.add(new Holo.Row("kinds", String.valueOf(s.kinds())));
        rows.add(new Holo.Row("stacks", String.format(Locale.ROOT, "%.1f", s.full())));
        if (s.mostN() > 0)
            rows.add(new Holo.Row("most", clip(font, s.most(), 84) + " x" + s.mostN(),
                    s.mostN() / (float) Math.max(1, s.total())));
        rows.add(new Holo.Row("free", (e.size - s.used()) + " slots"));
        rows.add(new Holo.Row("distance", Holo.meters(mc.player.getEyePosition().distanceTo(c))));
        rows.add(new Holo.Row("scanned", e.opens + "x"));

        /* the grid is the contents in the shape of the chest, like opening it a block away */
        int cols = cols(e.size);
        // Rounds up. Example: 54 slots over 9 columns gives 6 lines, and a 5-slot container gives
        // one line of 5.
        int lines = (e.size + cols - 1) / cols;
        // Cells are 18 px before scaling. Example: 9 × 18 × 0.75 = 121.5, which rounds to 122.
        int gw = Math.round(cols * 18 * GRID_SCALE);
        int gh = Math.round(lines * 18 * GRID_SCALE);
        int gridW = gw + 12;
        // The 14 px top gap matches the grid's translate in grid(), leaving room for the tag line.
        int gridH = 14 + gh + 6 - 1;
        int aw = Math.max(Holo.titleWidth(font, name, right0, sub), gridW);
        int bw = Holo.rowsWidth(font, rows);
        int rh = Holo.rowsHeight(rows);
        int sw = g.guiWidth();
        int sideW = aw + 4 + bw;
        // Side by side only if the full width fits right or left of the box with a 6 px margin.
        // Otherwise the columns stack and share one width.
        boolean side = x1 + OFF + sideW < sw - 6 || x0 - OFF - sideW > 6;
        if (!side) aw = bw = Math.max(aw, bw);
        int totalW = side ? sideW : aw;
        // Stacked layout: a 26 px title, a 4 px gap, the grid, another 4 px gap, then the rows.
        int totalH = side ? Math.max(30 + gridH, rh) : 30 + gridH + 4 + rh;
        int[] pl = place(g, x0, x1, ay, totalW, totalH);
        int bx = pl[0];
        int by = pl[1];
        boolean right = pl[2] == 1;
        int sl = Math.round(Holo.slide(open, right));
        // With the panel left of the block, the title and grid column sits on the inner side,
        // nearest the block, and the rows sit outermost.
        int ax = side && !right ? bx + bw + 4 : bx;
        int rx = side ? (right ? bx + aw + 4 : bx) : bx;
        int ry = side ? by : by + 26 + 4 + gridH + 4;

        Holo.leader(g, right ? x1 : x0, ay, bx, totalW, Holo.zoomY(by, by + 13), right, open, A);
        float a1 = ANIM.stage(0), a2 = ANIM.stage(0.08F), a3 = ANIM.stage(0.16F);
        Holo.zoom(g, bx, by, totalW, right);
        if (a1 > 0.02F) Holo.title(g, font, ax + sl, by, aw, name, right0, sub, a1);
        if (a2 > 0.02F) grid(g, font, e, ax + sl, by + 26 + 4, aw, gridH, gw, cols, a2, open, t);
        if (a3 > 0.02F) Holo.rows(g, font, rx + sl, ry, bw, rows, a3, open);
        Holo.unzoom(g);
    }

    /** How many columns to show a container of a given size with: at most nine, like a real chest window. */
    private static int cols(int size) {
        // Example: 27 slots gives 9 columns, a 5-slot container gives 5, and size 0 still gives 1.
        return Math.max(1, Math.min(9, size));
    }

    /** {x, y, side} with the panel kept on screen. */
    private static int[] place(GuiGraphicsExtractor g, int x0, int x1, int ay, int w, int h) {
        int sw = g.guiWidth();
        int sh = g.guiHeight();
        // Panel top sits 34 px above the box middle, clamped to a 6 px margin top and bottom.
        int by = Math.max(6, Math.min(sh - h - 6, ay - 34));
        boolean right = Holo.side(sw, x1 + OFF, x0 - OFF - w, by, w, h);
        int bx = right ? x1 + OFF : x0 - OFF - w;
        int cut = Math.round(w * (1 - Holo.scale));
        bx = Math.max(6 - (right ? 0 : cut), Math.min(sw - w - 6 + (right ? cut : 0), bx));
        return new int[] {bx, by, right ? 1 : 0};
    }

    /* ---------------------------------------------------------------- grid */

    /** The whole container, laid out like the chest itself - empty cells included so the count is visible. */
    private static void grid(GuiGraphicsExtractor g, Font font, Entry e, int x, int y,
                             int w, int h, int gw, int cols, float a, float open, float t) {
        Holo.glass(g, x, y, w, h, a);
        Holo.tag(g, font, "memory", x, y, a);
        String n = e.size + " slots";
        Modules.smallCaps(g, font, n, x + w - 5 - Modules.smallCapsWidth(font, n), y + 4,
                Holo.argb(a * 0.43F, 0xC9CBD2), false);
        ItemStack[] st = stacks(e);
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x + (w - gw) / 2F, y + 14);
        pose.scale(GRID_SCALE, GRID_SCALE);
        for (int i = 0; i < e.size; i++) {
            // Cells fade in one after another, each 0.04 later than the one before. At open = 1
            // the value is 3.3 - 0.04·i, so all 54 cells of a double chest are fully shown. At
            // open = 0 every cell is hidden.
            float ia = a * Math.min(1, Math.max(0, (open * 1.3F - 0.3F) * 3 - i * 0.04F + 0.3F));
            if (ia <= 0.02F) continue;
            int cx = (i % cols) * 18;
            int cy = (i / cols) * 18;
            boolean has = st[i] != null;
            g.fill(cx + 1, cy + 1, cx + 17, cy + 17, Holo.argb(ia * (has ? 0.10F : 0.04F), 0xFFFFFF));
            g.outline(cx, cy, 18, 18, Holo.argb(ia * (has ? 0.32F : 0.12F), 0xFFFFFF));
            // Items are drawn only once a cell is mostly faded in.
            if (has && ia > 0.6F) {
                g.item(st[i], cx + 1, cy + 1);
                g.itemDecorations(font, st[i], cx + 1, cy + 1);
            }
        }
        pose.popMatrix();
        Holo.scanlines(g, x, y, w, h, t, a);
    }

    /* ---------------------------------------------------------------- boxes */

    private static AABB bounds(Minecraft mc, BlockPos pos) {
        VoxelShape sh = mc.level.getBlockState(pos).getShape(mc.level, pos);
        // A block with an empty shape still gets a full-block box.
        return sh.isEmpty() ? new AABB(pos) : sh.bounds().move(pos);
    }

    /* ---------------------------------------------------------------- text */

    /** How long ago the record was taken: days and hours once it is a day old. */
    private static String ago(long s) {
        // Example: 90000 s gives "1d 1h".
        if (s >= 86400L) return (s / 86400L) + "d " + (s / 3600L % 24) + "h";
        return Holo.time((int) s);
    }

    private static String clip(Font font, String s, int max) {
        if (font.width(s) <= max) return s;
        while (s.length() > 1 && font.width(s + "..") > max) s = s.substring(0, s.length() - 1);
        return s + "..";
    }
}
