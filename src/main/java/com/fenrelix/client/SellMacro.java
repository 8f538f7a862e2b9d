package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Sell macro.</b> Opens the sell GUI, moves all items selected in the item
 * manager into it via shift-click, clicks the sell button and restarts, cycle
 * after cycle. Items that were not selected are never moved into the GUI.
 * Any manual key or mouse input stops it.
 *
 * <P>Sell limit: with {@link #respectLimit} set, at most {@link #LIMIT} items
 * per one-minute window are moved into the GUI - from then on it waits
 * until the window has room again.
 */
final class SellMacro {
    private SellMacro() {}

    private static final Logger LOG = LoggerFactory.getLogger("noway");
    private static final Gson GSON = new Gson();
    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("noway-sellmacro.json");

    /**
     * Delays are in milliseconds, measured against System.currentTimeMillis. perTick is the most
     * shift-clicks per MOVING step.
     */
    static int itemDelay = 60;
    static int perTick = 2;
    static int sellDelay = 300;
    static int reopenDelay = 1200;
    static boolean respectLimit = true;
    /** Items allowed per minute while {@link #respectLimit} is set. */
    static final int LIMIT = 200;

    /** State machine. */
    enum St { IDLE, OPENING, MOVING, SELLING, WAITING }

    static St st = St.IDLE;
    static String lastStop = "";
    static long runMs, cycles, moved;
    /**
     * next is the earliest time the state machine may act again. openSent is when the open command
     * went out, and 0 when none is outstanding.
     */
    private static long next, openSent, lastTick;

    /** The container screen opened for the current cycle. */
    private static Screen gui;
    /** true while the macro itself closes a screen (must not count as stop). */
    private static boolean closingOurself;

    /** Sold items per cycle as {time, count}, for the 1-minute limit window. */
    private static final ArrayDeque<long[]> SOLD = new ArrayDeque<>();
    /**
     * Key codes already down at start. They don't count as manual input until they have been
     * released once.
     */
    private static final Set<Integer> HELD = new HashSet<>();
    private static boolean mouseHeld;
    /** Optional replacement for sending the {@code sellgui} command. */
    static Runnable opener;
    static KeyMapping key;
    /** Items moved into the GUI in the current cycle. */
    private static int pending;

    /** Whether the macro is currently running. */
    static boolean running() { return st != St.IDLE; }

    /** Registers the hotkey and loads the config. */
    static void init(KeyMapping.Category cat) {
        key = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.sellmacro", InputConstants.UNKNOWN.getValue(), cat));
        load();
    }

    /** Whether the macro is allowed at all (server check). */
    static boolean allowed() { return Modules.onXyntrix(); }

    /** Toggles: start if idle, otherwise stop. */
    static void toggle() { if (running()) stop("stopped"); else start(); }

    /** Starts the macro. */
    static void start() {
        Minecraft mc = Minecraft.getInstance();
        if (!allowed()) { lastStop = "only on retrix.net"; toast(lastStop); return; }
        if (mc.player == null) return;
        if (PICK.isEmpty()) { lastStop = "pick items first"; toast(lastStop); return; }
        if (count(mc) == 0) { lastStop = "nothing to sell in your inventory"; toast(lastStop); return; }
        HELD.clear();
        // 32..348 is the GLFW key-code range, from space to the last defined key.
        for (int k = GLFW.GLFW_KEY_SPACE; k <= GLFW.GLFW_KEY_LAST; k++)
            if (InputConstants.isKeyDown(mc.getWindow(), k)) HELD.add(k);
        mouseHeld = mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed();
        cycles = 0;
        moved = 0;
        runMs = 0;
        lastTick = System.currentTimeMillis();
        lastStop = "";
        // A non-container screen is closed first so the sell GUI can open in its place. The close
        // is flagged as the macro's own.
        if (mc.screen != null && !(mc.screen instanceof AbstractContainerScreen<?>)) {
            closingOurself = true;
            mc.setScreen(null);
            closingOurself = false;
        }
        st = St.OPENING;
        // With next = 0, the first tick sends the open command at once.
        next = 0;
        LOG.info("[Noway] sell macro: start ({} items picked)", PICK.size());
    }

    /** Stops the macro and shows a toast. */
    static void stop(String why) {
        // A second stop does nothing and keeps the first reason.
        if (st == St.IDLE) return;
        st = St.IDLE;
        gui = null;
        lastStop = why;
        LOG.info("[Noway] sell macro: stop ({}), {} cycles, {} items", why, cycles, moved);
        toast("ꜱᴇʟʟ ᴍᴀᴄʀᴏ: " + why);
    }

    private static void toast(String s) {
        try { FriendsToasts.push(null, "noway", "ꜱᴇʟʟ", s, 3500L); } catch (Throwable ignored) {}
    }

    // ---------------- item manager ----------------

    static final Set<String> PICK = new LinkedHashSet<>();

    /** Whether this stack is part of the selection. */
    static boolean picked(ItemStack s) {
        return !s.isEmpty() && PICK.contains(mat(s));
    }

    /** Material name: the upper-case path of the item id. */
    static String mat(ItemStack s) {
        // For example, the item melon_slice becomes MELON_SLICE, the form used in FARM and PICK.
        return BuiltInRegistries.ITEM.getKey(s.getItem()).getPath().toUpperCase(Locale.ROOT);
    }

    /** Common farming goods + drops - the selection initially filled. */
    static final String[] FARM = {
            "WHEAT", "CARROT", "POTATO", "BEETROOT", "MELON_SLICE", "PUMPKIN",
            "SUGAR_CANE", "CACTUS", "BAMBOO", "KELP", "NETHER_WART", "COCOA_BEANS",
            "SWEET_BERRIES", "GLOW_BERRIES", "WHEAT_SEEDS", "BEETROOT_SEEDS",
            "ROTTEN_FLESH", "BONE", "STRING", "SPIDER_EYE", "GUNPOWDER", "ARROW",
            "ENDER_PEARL", "BLAZE_ROD", "GHAST_TEAR", "SLIME_BALL", "MAGMA_CREAM",
            "LEATHER", "BEEF", "PORKCHOP", "CHICKEN", "MUTTON", "RABBIT", "FEATHER",
            "EGG", "INK_SAC", "GLOW_INK_SAC", "COD", "SALMON",
            "IRON_INGOT", "GOLD_NUGGET", "GOLD_INGOT",
            "PHANTOM_MEMBRANE", "PRISMARINE_SHARD", "PRISMARINE_CRYSTALS",
            "HONEYCOMB", "WHITE_WOOL"};

    // ---------------- limit + counter ----------------

    /** How many inventory slots hold selected items. */
    static int count(Minecraft mc) {
        if (mc.player == null) return 0;
        Inventory inv = mc.player.getInventory();
        int n = 0;
        // Slots 0-35 are the main inventory and hotbar. This counts slots, not items, so two
        // stacks of 64 give 2.
        for (int i = 0; i < 36; i++) if (picked(inv.getItem(i))) n++;
        return n;
    }

    /** How many items were sold in the last minute. */
    static int soldLastMinute() {
        long now = System.currentTimeMillis();
        while (!SOLD.isEmpty() && SOLD.peekFirst()[0] < now - 60_000L) SOLD.pollFirst();
        int s = 0;
        for (long[] e : SOLD) s += e[1];
        return s;
    }

    // ---------------- runtime ----------------

    /** Whether the player pressed anything themselves - then the macro steps aside.
     * Keyboard: polled via InputConstants.isKeyDown; keys already held at start
     * are ignored until released.
     * Mouse: a button held at start is ignored until all buttons are released;
     * after that any pressed button counts as manual input. */
    private static boolean manualInput(Minecraft mc) {
        Window win = mc.getWindow();
        for (int k = GLFW.GLFW_KEY_SPACE; k <= GLFW.GLFW_KEY_LAST; k++) {
            boolean d = InputConstants.isKeyDown(win, k);
            if (HELD.contains(k)) { if (!d) HELD.remove(k); }
            else if (d) return true;
        }
        boolean m = mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed()
                || mc.mouseHandler.isMiddlePressed();
        // A button held at start suppresses the mouse check until every button is up. After that,
        // left, right or middle all count.
        if (mouseHeld) { if (!m) mouseHeld = false; return false; }
        return m;
    }

    /** Client tick: key poll + cycle logic. */
    static void tick(Minecraft mc) {
        while (key != null && key.consumeClick()) toggle();
        long now = System.currentTimeMillis();
        if (st == St.IDLE) { lastTick = now; return; }
        runMs += Math.min(1000, now - lastTick); // capped so long pauses don't count fully
        lastTick = now;
        if (mc.player == null || mc.level == null || mc.getConnection() == null) {
            stop("disconnected");
            return;
        }
        if (!allowed()) { stop("not on retrix"); return; }
        if (manualInput(mc)) { stop("you pressed something"); return; }
        // Logs a state only when it changes, giving one debug line per transition.
        if (st != lastSt) {
            LOG.debug("[Noway] sell macro: {} (screen {})", st,
                    mc.screen == null ? "-" : mc.screen.getClass().getSimpleName());
            lastSt = st;
        }
        // While waiting for the next step, a screen change during moving/selling
        // that the macro did not cause itself stops it.
        if (now < next) {
            if ((st == St.MOVING || st == St.SELLING) && mc.screen != gui && !closingOurself)
                stop("gui changed");
            return;
        }
        switch (st) {
            case OPENING -> {
                // Only a container screen seen after the command was sent is taken as the sell
                // GUI. The player inventory screen never is.
                if (mc.screen instanceof AbstractContainerScreen<?> cs
                        && !(mc.screen instanceof InventoryScreen) && openSent > 0) {
                    gui = cs;
                    // Baseline slot count for the after-sale check in SELLING.
                    invBefore = count(mc);
                    st = St.MOVING;
                    next = now + itemDelay;
                    return;
                }
                if (openSent > 0 && now - openSent < 3000) return; // waiting for the GUI
                // If no GUI appears within 3 s of the command, the run ends.
                if (openSent > 0) { openSent = 0; stop("sell gui did not open"); return; }
                if (count(mc) == 0) { stop("nothing left to sell"); return; }
                if (respectLimit && soldLastMinute() >= LIMIT) {
                    // Window full: wait a second, then check again.
                    next = now + 1000;
                    return;
                }
                openSent = now;
                if (opener != null) opener.run();
                else mc.player.connection.sendCommand("sellgui");
            }
            case MOVING -> {
                if (mc.screen != gui) { stop("gui changed"); return; }
                AbstractContainerMenu menu = ((AbstractContainerScreen<?>) gui).getMenu();
                // Room left in the minute window, minus items already moved this cycle but not yet
                // recorded in SOLD. For example, 200 - 150 - 32 = 18.
                int budget = respectLimit ? LIMIT - soldLastMinute() - pending : Integer.MAX_VALUE;
                int done = 0;
                for (Slot s : menu.slots) {
                    if (done >= perTick) break;
                    if (s.container != mc.player.getInventory() || !picked(s.getItem())) continue;
                    int c = s.getItem().getCount();
                    // Stacks move whole or not at all. One that doesn't fit ends this step, and a
                    // step that moves nothing leads to SELLING.
                    if (c > budget) { budget = 0; break; }
                    mc.gameMode.handleContainerInput(menu.containerId, s.index, 0,
                            ContainerInput.QUICK_MOVE, mc.player);
                    done++;
                    // Counted when the click is sent. The server's result is not checked here.
                    moved += c;
                    pending += c;
                    budget -= c;
                }
                // No stack moved means the selection is already in the GUI or the budget is spent,
                // so selling follows after sellDelay.
                if (done == 0) { st = St.SELLING; next = now + sellDelay; }
                else next = now + itemDelay;
            }
            case SELLING -> {
                if (mc.screen != gui) { stop("gui changed"); return; }
                AbstractContainerMenu menu = ((AbstractContainerScreen<?>) gui).getMenu();
                Slot btn = null;
                for (Slot s : menu.slots) {
                    // Only GUI slots are searched. The first non-empty item whose plain name
                    // contains one of these words is taken as the sell button.
                    if (s.container == mc.player.getInventory() || s.getItem().isEmpty()) continue;
                    String n = SellPack.plain(s.getItem().getHoverName().getString());
                    if (n.contains("sell") || n.contains("verkauf") || n.contains("confirm") || n.contains("bestätig")) { btn = s; break; }
                }
                // Without a button the GUI is still closed, and the check below then stops the
                // run.
                if (btn != null) mc.gameMode.handleContainerInput(menu.containerId,
                        btn.index, 0, ContainerInput.PICKUP, mc.player);
                // The flag wraps the close so the tick's screen-change check does not count it as
                // a stop.
                closingOurself = true;
                mc.player.closeContainer();
                closingOurself = false;
                gui = null;
                openSent = 0;
                cycles++;
                // Safety net: if the inventory did not get lighter, either the
                // sell did not work or the GUI is not a sell GUI - so stop
                // instead of reopening it over and over.
                if (count(mc) >= invBefore) { stop("nothing sold, gui full?"); return; }
                // Recorded only after a sale that lightened the inventory, holding every item
                // moved this cycle.
                SOLD.add(new long[]{now, pending});
                pending = 0;
                st = St.WAITING;
                next = now + reopenDelay;
            }
            // reopenDelay has already passed here, so OPENING acts on the next tick.
            case WAITING -> { st = St.OPENING; next = now; }
        }
    }

    private static St lastSt = St.IDLE;

    private static int invBefore;

    // ---------------- persistence + defaults ----------------

    /** Load config, initially fill selection with FARM items. */
    static void load() {
        // Read or parse errors are swallowed. Fields read before the error keep their new values,
        // and the rest stay as they were.
        try {
            // On first run the selection starts with FARM. Later runs use only the file.
            if (!Files.exists(FILE)) { PICK.addAll(Arrays.asList(FARM)); return; }
            JsonObject j = GSON.fromJson(Files.readString(FILE), JsonObject.class);
            // Entries are added to the current set, which keeps their order and drops duplicates.
            if (j.has("pick")) for (JsonElement e : j.getAsJsonArray("pick")) PICK.add(e.getAsString());
            itemDelay = j.has("itemDelay") ? j.get("itemDelay").getAsInt() : itemDelay;
            perTick = j.has("perTick") ? j.get("perTick").getAsInt() : perTick;
            sellDelay = j.has("sellDelay") ? j.get("sellDelay").getAsInt() : sellDelay;
            reopenDelay = j.has("reopenDelay") ? j.get("reopenDelay").getAsInt() : reopenDelay;
            // A missing key keeps the limit on.
            respectLimit = !j.has("limit") || j.get("limit").getAsBoolean();
        } catch (Exception ignored) {}
    }

    /** Writes config. */
    static void save() {
        try {
            JsonObject j = new JsonObject();
            JsonArray p = new JsonArray();
            PICK.forEach(p::add);
            j.add("pick", p);
            j.addProperty("itemDelay", itemDelay);
            j.addProperty("perTick", perTick);
            j.addProperty("sellDelay", sellDelay);
            j.addProperty("reopenDelay", reopenDelay);
            j.addProperty("limit", respectLimit);
            // Write errors are swallowed, and the in-memory settings stay as they are.
            Files.writeString(FILE, GSON.toJson(j));
        } catch (Exception ignored) {}
    }

    /** Recommended values: itemDelay, perTick, sellDelay, reopenDelay. */
    static final int[] OPT = {60, 2, 300, 1200};

    /** Restores the recommended settings. */
    static void optimal() {
        itemDelay = OPT[0];
        perTick = OPT[1];
        sellDelay = OPT[2];
        reopenDelay = OPT[3];
        respectLimit = true;
        save();
    }

    /** Whether the settings are still the recommended ones. */
    static boolean isOptimal() {
        // The limit must also be on for the settings to count as recommended.
        return itemDelay == OPT[0] && perTick == OPT[1]
                && sellDelay == OPT[2] && reopenDelay == OPT[3] && respectLimit;
    }
}
