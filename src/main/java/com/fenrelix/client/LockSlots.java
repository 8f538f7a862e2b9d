package com.fenrelix.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenrelix.client.mixin.HoveredSlotAccessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;

import org.lwjgl.glfw.GLFW;

/**
 * Lets you press a key while hovering an inventory slot to lock it in place.
 * <p>
 * Clicks, drops and offhand swaps that would move a locked stack are swallowed, and a short notice
 * is shown when something is blocked.
 * <p>
 * The lock key defaults to L and is rebindable in Controls. Locks are remembered per world.
 */
public final class LockSlots {
    private LockSlots() {
    }

    /**
     * One file holds every world's locks, each under its own key, so saving one world must keep
     * the other worlds' entries.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-locks.json");
    private static final Gson GSON = new Gson();

    /** The Lock Slots module. */
    static Modules.Module mod;

    /** The key that toggles the lock on the hovered slot. */
    static KeyMapping lockKey;

    /** Player inventory slot ids that are locked, in this world. */
    private static final Set<Integer> LOCKED = new TreeSet<>();

    /** Key of the current world in the locks file. */
    private static String world = "";

    /** Last time something was blocked, for the transient notice. */
    private static long noticeAt;

    static Modules.Module module() {
        mod = new Modules.Module("lockslots", "Lock Slots",
                "Press the lock key on a slot so its item stays put", true)
                .flag("notice", true, "Show a notice when something is blocked")
                .flag("hotbar", true, "Show locks on the hotbar").isNew()
                .icon(Items.TRIPWIRE_HOOK);
        return mod;
    }

    static void init(KeyMapping.Category cat) {
        // 76 is the GLFW key code for L, the default binding.
        lockKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.noway.lockslot", GLFW.GLFW_KEY_L, cat));
        // Loading goes through the client's executor, so the lock set changes on the client
        // thread.
        ClientPlayConnectionEvents.JOIN.register((h, s, mc) -> mc.execute(() -> load(mc)));
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> {
            // Clearing on disconnect stops one world's locks from applying in the next. The empty
            // key makes save() look up the key again.
            LOCKED.clear();
            world = "";
        });
        // Start of tick, so queued drop and swap presses are drained before the game's own key
        // handling reads them in the same tick.
        ClientTickEvents.START_CLIENT_TICK.register(LockSlots::worldKeys);
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
                Identifier.fromNamespaceAndPath("noway", "lockslots"), (g, t) -> hotbar(g));
        ScreenEvents.AFTER_INIT.register((mc, s, w, h) -> {
            if (s instanceof AbstractContainerScreen<?> cs) {
                // Registered once for each container screen, so the lock icons draw over that
                // screen and nothing else.
                ScreenEvents.afterExtract(s).register((sc, g, mx, my, dt) -> screen(g, cs));
            }
        });
    }

    static boolean on() {
        return mod != null && mod.active();
    }

    // -- lock state --

    public static boolean isLocked(int index) {
        // Turning the module off unlocks everything, but the saved set is kept.
        return on() && LOCKED.contains(index);
    }

    public static boolean isLocked(Slot s) {
        int i = index(s);
        return i >= 0 && isLocked(i);
    }

    /**
     * The player-inventory index a slot maps to, or -1. The player Inventory uses 0-8 for the
     * hotbar, 9-35 for the main grid, 36-39 for armour and 40 for the offhand. Wrapped slots are
     * numbered 5-8 for armour, 9-35 for the grid, 36-44 for the hotbar and 45 for the offhand.
     */
    static int index(Slot s) {
        Minecraft mc = Minecraft.getInstance();
        // Only slots backed by the local player's own Inventory map. A chest or any other
        // container gives -1.
        if (s == null || mc.player == null || !(s.container instanceof Inventory inv)
            || inv != mc.player.getInventory()) return -1;
        int i = s.getContainerSlot();
        // Wrapped slots report the menu numbering instead of the inventory index, so they are
        // remapped. For example 5 becomes 39, 8 becomes 36, 36 becomes 0 and 45 becomes 40.
        if (s.getClass().getName().endsWith("$SlotWrapper")) {
            if (i >= 5 && i <= 8) return 39 - (i - 5);
            if (i >= 9 && i <= 35) return i;
            if (i >= 36 && i <= 44) return i - 36;
            if (i == 45) return 40;
            return -1;
        }
        // Plain slots already use inventory indices. Anything outside 0-40 is rejected.
        return i >= 0 && i <= 40 ? i : -1;
    }

    /**
     * Whether a container click should be swallowed. Pickup, quick move, throw and drag are blocked
     * on a locked slot, a number-key swap also when the hotbar or offhand slot it swaps with is
     * locked, and a double click when it would gather from a locked slot.
     */
    public static boolean blocks(AbstractContainerScreen<?> screen, Slot slot, int button, ContainerInput input) {
        // When nothing is locked, no click is ever blocked and no notice is shown.
        if (!on() || LOCKED.isEmpty()) return false;
        boolean block = switch (input) {
            // QUICK_CRAFT is the drag action.
            case PICKUP, QUICK_MOVE, THROW, QUICK_CRAFT -> isLocked(slot);
            // For SWAP, the button is the inventory index being swapped with: 0-8 for the hotbar
            // or 40 for the offhand. It is checked directly, because that slot may not be in the
            // menu at all.
            case SWAP -> isLocked(slot) || ((button >= 0 && button <= 8) || button == 40) && isLocked(button);
            case PICKUP_ALL -> collectsLocked(screen, slot);
            default -> false;
        };
        // The notice is only set when a click is actually refused.
        if (block) notice();
        return block;
    }

    /** While any slot is locked the trash is refused, so a locked stack can't be discarded through it. */
    public static boolean blocksTrash() {
        // The trash is refused whenever any lock exists, whatever is being carried.
        if (!on() || LOCKED.isEmpty()) return false;
        notice();
        return true;
    }

    /** Whether a double-click from this slot, with this item being carried, would pull a locked stack. */
    private static boolean collectsLocked(AbstractContainerScreen<?> screen, Slot slot) {
        ItemStack carried = screen.getMenu().getCarried();
        // With an empty cursor, the double click gathers the clicked slot's item type. Otherwise
        // it gathers the carried one.
        ItemStack want = carried.isEmpty() && slot != null ? slot.getItem() : carried;
        if (want.isEmpty()) return isLocked(slot);
        for (Slot s : screen.getMenu().slots) {
            // A match needs the same item and the same components. A locked stack that differs
            // only in components does not block.
            if (isLocked(s) && ItemStack.isSameItemSameComponents(s.getItem(), want)) return true;
        }
        // The clicked slot itself still counts even when no other locked stack matches.
        return isLocked(slot);
    }

    /**
     * Eats the drop and swap-offhand keys while the held or offhand slot is locked. These are
     * keybinds, not slot clicks, so the click check never sees them. Only runs while no screen is
     * open.
     */
    private static void worldKeys(Minecraft mc) {
        // While a screen is open, blocks() handles these actions as slot clicks instead.
        if (!on() || LOCKED.isEmpty() || mc.player == null || mc.screen != null) return;
        int sel = mc.player.getInventory().getSelectedSlot();
        boolean eaten = false;
        // The loop drains every queued press, so several taps in one tick are all swallowed.
        if (LOCKED.contains(sel)) while (mc.options.keyDrop.consumeClick()) eaten = true;
        // Swapping with the offhand moves both the held stack and the offhand stack, so a lock on
        // either one blocks it.
        if (LOCKED.contains(sel) || LOCKED.contains(40)) while (mc.options.keySwapOffhand.consumeClick()) eaten = true;
        if (eaten) notice();
    }

    /** Toggle the lock on whatever is hovered. True if the key was consumed. */
    public static boolean keyPressed(AbstractContainerScreen<?> screen, KeyEvent e) {
        if (!on() || lockKey == null || !lockKey.matches(e)) return false;
        Slot s = ((HoveredSlotAccessor) screen).noway$hovered();
        int i = index(s);
        if (i < 0) return false;
        // remove() returns false when the index was not locked, so this toggles the lock.
        if (!LOCKED.remove(i)) LOCKED.add(i);
        // Every toggle is written to disk at once.
        save(Minecraft.getInstance());
        return true;
    }

    static void notice() {
        // With the flag off, the timestamp never changes, so drawNotice stays hidden.
        if (mod.flag("notice")) noticeAt = System.currentTimeMillis();
    }

    // -- the drawn lock --

    static void icon(GuiGraphicsExtractor g, int x, int y) {
        // A 5x6 padlock: rows 0-1 are the shackle, rows 2-5 the body, and a dark 1x2 keyhole sits
        // in the body.
        int light = 0xFFE6E8EE, dark = 0xFF2A2C33;
        g.fill(x + 1, y, x + 4, y + 1, light);
        g.fill(x + 1, y + 1, x + 2, y + 2, light);
        g.fill(x + 3, y + 1, x + 4, y + 2, light);
        g.fill(x, y + 2, x + 5, y + 6, light);
        g.fill(x + 2, y + 3, x + 3, y + 5, dark);
    }

    // -- on screen --

    private static void screen(GuiGraphicsExtractor g, AbstractContainerScreen<?> cs) {
        if (!on()) return;
        if (!LOCKED.isEmpty()) {
            var a = (HoveredSlotAccessor) cs;
            int left = a.noway$leftPos(), top = a.noway$topPos();
            for (Slot s : cs.getMenu().slots) {
                // Inactive slots are skipped. The +11 offset puts the 5-wide icon flush with the
                // right edge of the 16-wide slot.
                if (s.isActive() && isLocked(s)) icon(g, left + s.x + 11, top + s.y);
            }
        }
        drawNotice(g);
    }

    private static void hotbar(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        if (!on() || mc.player == null || mc.player.isSpectator() || mc.options.hideGui) return;
        if (mod.flag("hotbar") && !LOCKED.isEmpty()) {
            // The hotbar is centred with slots 20 px apart, starting at cx-90. The +2 reaches the
            // item position and the +11 aligns the icon right, as in screen().
            int cx = g.guiWidth() / 2, y = g.guiHeight() - 19;
            for (int i = 0; i < 9; i++) if (LOCKED.contains(i)) icon(g, cx - 90 + i * 20 + 2 + 11, y);
            // The offhand icon is only drawn when the offhand holds an item.
            if (LOCKED.contains(40) && !mc.player.getOffhandItem().isEmpty()) {
                // The offhand slot sits on the side opposite the main arm.
                boolean left = mc.player.getMainArm().getOpposite() == HumanoidArm.LEFT;
                int ox = left ? cx - 91 - 26 : cx + 91 + 10;
                icon(g, ox + 11, y);
            }
        }
        // While a screen is open, screen() draws the notice, so it is not drawn twice.
        if (mc.screen == null) drawNotice(g);
    }

    /** A brief notice that something was blocked, shown for a second and faded out over the last 200 ms. */
    private static void drawNotice(GuiGraphicsExtractor g) {
        long age = System.currentTimeMillis() - noticeAt;
        // noticeAt starts at 0, so nothing shows until the first block.
        if (age > 1000) return;
        // The notice fades linearly over the last 200 ms. For example, age 900 gives alpha 0.5.
        float alpha = age > 800 ? (1000 - age) / 200f : 1f;
        Font f = PlainFont.get();
        String t = Modules.toSmallCaps("locked");
        // 18 px is 5 px of left padding plus the 8 px icon column before the text at +13, plus 5
        // px after the text.
        int w = f.width(t) + 18;
        int x = (g.guiWidth() - w) / 2, y = g.guiHeight() - 76;
        Holo.glass(g, x, y, w, 14, alpha);
        icon(g, x + 5, y + 4);
        g.text(f, t, x + 13, y + 3, Holo.argb(alpha, 0xF4F5F8), false);
    }

    // -- persistence, per world --

    static String key(Minecraft mc) {
        ServerData sd = mc.getCurrentServer();
        // Server addresses are trimmed and lowercased, so the same address typed differently
        // shares its locks.
        if (sd != null && sd.ip != null) return "mp:" + sd.ip.trim().toLowerCase(Locale.ROOT);
        if (mc.getSingleplayerServer() != null) {
            try {
                // Singleplayer worlds are keyed by folder name. Renaming the folder loses its
                // locks.
                return "sp:" + mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName();
            } catch (Exception e) {
                return "?";
            }
        }
        // Every world that can't be identified shares the single "?" entry.
        return "?";
    }

    private static JsonObject read() {
        try {
            // A missing or malformed file reads as empty. Gson returns null for empty text, which
            // is why callers check for null.
            if (Files.exists(FILE)) return GSON.fromJson(Files.readString(FILE), JsonObject.class);
        } catch (Exception ignored) {
        }
        return new JsonObject();
    }

    static void load(Minecraft mc) {
        LOCKED.clear();
        world = key(mc);
        JsonObject root = read();
        if (root != null && root.has(world) && root.get(world).isJsonArray()) {
            for (JsonElement e : root.getAsJsonArray(world)) {
                int i = e.getAsInt();
                // Only indices 0-40 are accepted, matching what index() can produce.
                if (i >= 0 && i <= 40) LOCKED.add(i);
            }
        }
    }

    static void save(Minecraft mc) {
        // Covers a save that happens before any load, such as from dev().
        if (world.isEmpty()) world = key(mc);
        // The file is read again so other worlds' entries survive the write.
        JsonObject root = read();
        if (root == null) root = new JsonObject();
        JsonArray array = new JsonArray();
        for (int i : LOCKED) array.add(i);
        // An empty set removes the world's entry instead of storing an empty array.
        if (LOCKED.isEmpty()) root.remove(world);
        else root.add(world, array);
        try {
            // A failed write is ignored. The locks stay in memory until disconnect.
            Files.writeString(FILE, GSON.toJson(root));
        } catch (Exception ignored) {
        }
    }

    /** Dev helper: toggle one slot's lock, or clear all with "clear". */
    static void dev(Minecraft mc, String[] args) {
        if (args.length >= 2 && args[1].equals("clear")) LOCKED.clear();
        else if (args.length >= 2) {
            // Any integer is toggled here, with no range check.
            int i = Integer.parseInt(args[1]);
            if (!LOCKED.remove(i)) LOCKED.add(i);
        }
        save(mc);
    }

    static Set<Integer> locked() {
        // This is the live set, not a copy. Changes made through it take effect but are not saved.
        return LOCKED;
    }
}
