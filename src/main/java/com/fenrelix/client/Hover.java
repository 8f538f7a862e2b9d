/*
 * Remembers what chest-like containers held when last opened and shows it while the crosshair
 * rests on one. clicked records a block and the time. tick then binds a container screen opened
 * within three seconds to that block, snapshots the non-player slots under a "dimension@packedpos"
 * key on each call, and writes all snapshots to a JSON file once the screen closes. The map is
 * read lazily from that file on first use. current picks what to show from the crosshair or the
 * layout editor, and the module's HUD sizes and draws it as a slot grid.
 */
package com.fenrelix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Hovering a known chest-like container shows what was inside the last time
 *  it was opened. Open it once, walk away; inventories persist per dimension. */
public final class Hover {

    // Key = "dim@pos".
    private static final Map<String, List<ItemStack>> SEEN = new HashMap<>();
    /**
     * Stored in the loader's config directory; the file holds one JSON array per key, with null
     * for empty slots.
     */
    private static final Path FILE = FabricLoader.getInstance()
            .getConfigDir().resolve("noway-hover.json");
    /**
     * loaded makes the file be read at most once; dirty is set by tick and cleared just before
     * save, so the file is written only after something changed.
     */
    private static boolean loaded, dirty;
    /**
     * The last clicked block and its time in epoch milliseconds; tick only accepts a click at most
     * 3000 ms old.
     */
    private static BlockPos clickedPos;
    private static long clickedAt;
    /**
     * Position of the container bound to the open screen; null whenever no screen is open, so the
     * next screen must be bound afresh.
     */
    private static BlockPos open;

    /** Everything opened so far as "dim@packedpos" → items. */
    public static Map<String, List<ItemStack>> all() {
        // Loads first so callers see saved entries; the live map is returned, so changes through
        // it affect later lookups and saves.
        ensureLoaded();
        return SEEN;
    }

    /** "minecraft:overworld@123456" → "minecraft:overworld". */
    public static String dimOf(String key) {
        // Cuts at the first '@'; a key without one makes indexOf return -1 and substring throw.
        return key.substring(0, key.indexOf('@'));
    }

    public static BlockPos posOf(String key) {
        // The part after '@' must be a packed long as written by key(), or parseLong throws
        // NumberFormatException.
        return BlockPos.of(Long.parseLong(key.substring(key.indexOf('@') + 1)));
    }

    private static void ensureLoaded() {
        // loaded is set before reading, so an unreadable file is not retried and the map keeps
        // only the entries read before the failure.
        if (loaded) return;
        loaded = true;
        try {
            // No file means an empty map; the first save creates it.
            if (!Files.exists(FILE)) return;
            JsonObject root = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                List<ItemStack> l = new ArrayList<>();
                for (JsonElement it : e.getValue().getAsJsonArray()) {
                    // A JSON null keeps the slot's index as an empty stack, so the grid keeps the
                    // container's layout.
                    if (it.isJsonNull()) { l.add(ItemStack.EMPTY); continue; }
                    JsonObject o = it.getAsJsonObject();
                    // Only item id and count are restored, because save writes nothing else.
                    l.add(new ItemStack(
                            BuiltInRegistries.ITEM.getValue(Identifier.parse(o.get("id").getAsString())),
                            o.get("n").getAsInt()));
                }
                SEEN.put(e.getKey(), l);
            }
        } catch (Exception ignored) {}
    }

    private static void save() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, List<ItemStack>> e : SEEN.entrySet()) {
                JsonArray arr = new JsonArray();
                for (ItemStack st : e.getValue()) {
                    // Empty slots are written as null so indices line up again on load.
                    if (st.isEmpty()) { arr.add(JsonNull.INSTANCE); continue; }
                    JsonObject o = new JsonObject();
                    o.addProperty("id", BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
                    o.addProperty("n", st.getCount());
                    arr.add(o);
                }
                root.add(e.getKey(), arr);
            }
            // The whole map is rewritten each time; write errors are swallowed and dirty is
            // already cleared, so the next write waits for a new change.
            Files.writeString(FILE, root.toString());
        } catch (Exception ignored) {}
    }

    private static String key(Minecraft mc, BlockPos p) {
        // Same format dimOf and posOf take apart: the dimension identifier, '@', then
        // BlockPos.asLong.
        return mc.level.dimension().identifier() + "@" + p.asLong();
    }

    /** Remembers the block clicked last and when, so a container screen opening
     *  shortly after can be tied to it. */
    public static void clicked(BlockPos p) {
        // An immutable copy, so a mutable position passed in cannot shift the remembered block
        // later.
        clickedPos = p.immutable();
        clickedAt = System.currentTimeMillis();
    }

    public static void tick(Minecraft mc) {
        // Returns early without touching the pending click, so a click survives until a matching
        // screen opens or it grows too old.
        if (mc.player == null || mc.level == null || !Modules.byId("hover").active()) return;
        ensureLoaded();
        // Screen closed: unbind the container and flush to disk once, rather than writing on every
        // call while it is open.
        if (mc.screen == null) {
            open = null;
            if (dirty) { dirty = false; save(); }
            return;
        }
        AbstractContainerMenu menu = mc.player.containerMenu;
        // Only these menu types are recorded; any other screen leaves open and the pending click
        // unchanged.
        if (!(menu instanceof ChestMenu) && !(menu instanceof ShulkerBoxMenu)
                && !(menu instanceof DispenserMenu) && !(menu instanceof HopperMenu)) return;
        if (open == null) {
            // A screen with no click in the last 3000 ms stays unbound and is not recorded.
            if (clickedPos == null || System.currentTimeMillis() - clickedAt > 3000) return;
            if (!(mc.level.getBlockEntity(clickedPos) instanceof Container)) return;
            // Binding happens once per screen; consuming clickedPos keeps a later screen from
            // reusing the same click.
            open = clickedPos;
            clickedPos = null;
        }
        List<ItemStack> items = new ArrayList<>();
        for (Slot s : menu.slots) {
            // Player-inventory slots are skipped, so a single chest gives 27 entries and a double
            // chest 54; copies keep the snapshot from following the live slots.
            if (s.container != mc.player.getInventory()) items.add(s.getItem().copy());
        }
        // A menu with only player slots leaves any earlier record for this block alone.
        if (items.isEmpty()) return;
        // Overwritten on every call while the screen is open, so the stored list is the state just
        // before closing.
        SEEN.put(key(mc, open), items);
        dirty = true;
        // Double chest: the neighbour shows the same inventory.
        try {
            BlockState st = mc.level.getBlockState(open);
            if (st.getBlock() instanceof ChestBlock && st.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                Direction d = ChestBlock.getConnectedDirection(st);
                // The same list object is stored under both halves, so either half shows the
                // contents.
                SEEN.put(key(mc, open.relative(d)), items);
            }
        } catch (Exception ignored) {}
    }

    /** Forgets the open container and the pending click; the saved contents stay. */
    public static void clear() {
        open = null;
        clickedPos = null;
    }

    /**
     * items is null for a container never opened, which the HUD shows as a one-line hint instead
     * of a grid.
     */
    private record View(String title, List<ItemStack> items) {}

    /** The container the crosshair points at (or an example preview during
     *  layout editing). Null when there is nothing to show. */
    private static View current(Minecraft mc) {
        if (mc.level == null) return null;
        ensureLoaded();
        // Hidden while any screen is open, except in layout editing.
        if (mc.screen != null && !Modules.layoutMode) return null;
        if (mc.hitResult instanceof BlockHitResult b
                && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            boolean container = mc.level.getBlockEntity(b.getBlockPos()) instanceof Container;
            List<ItemStack> items = SEEN.get(key(mc, b.getBlockPos()));
            // Shows when contents are remembered or the block has a Container block entity; the
            // title is the lowercased block name passed through Modules.caps.
            if (items != null || container)
                return new View(Modules.caps(mc.level.getBlockState(b.getBlockPos())
                        .getBlock().getName().getString().toLowerCase()), items);
        }
        // With nothing under the crosshair in layout mode, a 27-slot sample is shown: diamonds of
        // 16, 18, 20 and cobblestone of 17, 19, 21 in the first six slots.
        if (Modules.layoutMode) {
            List<ItemStack> sample = new ArrayList<>();
            for (int i = 0; i < 27; i++)
                sample.add(i < 6
                        ? new ItemStack(i % 2 == 0 ? Items.DIAMOND : Items.COBBLESTONE, 16 + i)
                        : ItemStack.EMPTY);
            return new View("Hover", sample);
        }
        return null;
    }

    public static Modules.Module module() {
        Modules.Module m = new Modules.Module("hover", "Hover",
                "Look at a chest, barrel or shulker box you opened before: what is inside shows in a box you can place in the layout editor", true);
        m.pos(50, 40);
        m.hud = new Modules.Hud() {
            // Must match draw's layout; {0, 0} when there is nothing to show.
            public int[] size(Minecraft mc, Font f, Modules.Module mm) {
                View v = current(mc);
                if (v == null) return new int[] {0, 0};
                if (v.items() == null)
                    return new int[] {f.width(v.title() + " - open it once") + 12, 14};
                // Up to 9 columns, rows rounded up: 27 items gives 9 x 3, so 170 x 76; 5 items
                // gives 5 x 1, so 98 x 40.
                int cols = Math.min(9, Math.max(1, v.items().size()));
                int rows = (v.items().size() + cols - 1) / cols;
                return new int[] {cols * 18 + 8, rows * 18 + 8 + 14};
            }

            public void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Modules.Module mm) {
                View v = current(mc);
                if (v == null) return;
                if (v.items() == null) {
                    String t = v.title() + " - open it once";
                    // Same width and height that size() reports for the hint.
                    g.fill(0, 0, f.width(t) + 12, 14, 0xB0101014);
                    g.text(f, t, 6, 3, 0xFF9A9AA6, false);
                    return;
                }
                List<ItemStack> items = v.items();
                int cols = Math.min(9, Math.max(1, items.size()));
                int rows = (items.size() + cols - 1) / cols;
                int used = 0;
                // Counts non-empty slots for the header, for example "chest  6/27".
                for (ItemStack s : items) if (!s.isEmpty()) used++;
                int w = cols * 18 + 8;
                int h = rows * 18 + 8 + 14;
                g.fill(0, 0, w, h, 0xC0101014);
                g.outline(0, 0, w, h, 0x44FFFFFF);
                g.text(f, v.title() + "  " + used + "/" + items.size(), 5, 4, 0xFFE4E4EA, false);
                for (int i = 0; i < items.size(); i++) {
                    // Slot i sits at column i % cols and row i / cols, below the 16 px header:
                    // with 9 columns, i = 10 goes to (22, 34).
                    int ix = 4 + (i % cols) * 18;
                    int iy = 16 + (i / cols) * 18;
                    g.fill(ix, iy, ix + 17, iy + 17, 0x33FFFFFF);
                    ItemStack st = items.get(i);
                    if (!st.isEmpty()) {
                        g.item(st, ix + 1, iy + 1);
                        g.itemDecorations(f, st, ix + 1, iy + 1);
                    }
                }
            }
        };
        return m;
    }
}
