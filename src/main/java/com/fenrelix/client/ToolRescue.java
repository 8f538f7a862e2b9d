package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool Rescue: keeps worn tools and elytras from breaking. Two halves:
 *
 * - Tools: blockMining() refuses mining while the held tool is inside
 *   its last few percent and swaps in a matching fresh one - hotbar by
 *   selection, main inventory via a slot swap - or, with none left,
 *   puts the worn tool away in a free slot.
 * - Elytra: a worn elytra is swapped for a chestplate from the
 *   inventory, or put away in a free slot, once the player is on the
 *   ground or in water.
 *
 * Locked slots (LockSlots) are not used as sources or parking spots.
 * Creative and spectator players are skipped.
 */
public final class ToolRescue {
    private ToolRescue() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("Noway");

    private static final TagKey<Item>[] TYPES = new TagKey[] {
            ItemTags.PICKAXES, ItemTags.AXES, ItemTags.SHOVELS, ItemTags.HOES };
    private static final String[] NAMES = { "Pickaxe", "Axe", "Shovel", "Hoe" };

    private static final long COOLDOWN = 300; // ms between moves
    private static final long HINT = 1500;    // min ms between overlay hints
    private static long last;
    private static long lastHint;

    public static Modules.Module module() {
        Modules.cat("toolrescue", "Controls");
        return new Modules.Module("toolrescue", "Tool Rescue",
                "A pickaxe, axe, shovel or hoe at the last few % stops mining and is swapped for a fresh one from your inventory (or put away); a worn-out elytra comes off once you are on the ground",
                true)
                .val("Threshold", 10, 5, 25, "%")
                .flag("tools", true, "Tools").flag("elytra", true, "Elytra");
    }

    private static Modules.Module mod() {
        return Modules.byId("toolrescue");
    }

    private static int threshold() {
        // The stored value is clamped to the 5 to 25 range of the option.
        return Math.max(5, Math.min(25, mod().o.val));
    }

    private static boolean skip(Player p) {
        return p == null || p.isCreative() || p.isSpectator();
    }

    /** Which tool kind a stack is (index into TYPES) - or -1. */
    private static int type(ItemStack s) {
        if (s.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < TYPES.length; i++) {
            if (s.is(TYPES[i])) {
                return i;
            }
        }
        return -1;
    }

    private static boolean worn(ItemStack s) {
        int max = s.getMaxDamage();
        // Uses long maths to avoid overflow. For example, with max 1561 and threshold 10, the tool
        // is worn at 156 or less remaining, since 156*100 <= 15610.
        return s.isDamageableItem() && max > 0 && (long) (max - s.getDamageValue()) * 100 <= (long) max * threshold();
    }

    /** True when this stack is a tool inside the rescue threshold. */
    public static boolean lowTool(ItemStack s) {
        Modules.Module m = mod();
        return m != null && m.active() && m.flag("tools") && type(s) >= 0 && worn(s);
    }

    private static void hint(Minecraft mc, String msg) {
        if (mc.gui != null) {
            mc.gui.setOverlayMessage(Component.literal(msg), false);
        }
    }

    /**
     * The mining refusal. True = refuse mining: the worn tool is in hand
     * and a swap was attempted (moves are throttled). False = mine
     * normally.
     */
    public static boolean blockMining(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (skip(p) || mc.gameMode == null) {
            return false;
        }
        ItemStack hand = p.getMainHandItem();
        if (!lowTool(hand)) {
            return false;
        }
        rescue(mc, hand);
        // Mining is refused even when rescue() was throttled and did nothing.
        return true;
    }

    private static void rescue(Minecraft mc, ItemStack hand) {
        LocalPlayer p = mc.player;
        long now = System.currentTimeMillis();
        // Slot numbers below are inventoryMenu slots, so nothing is done while another container
        // is open.
        if (now - last < COOLDOWN || p.containerMenu != p.inventoryMenu) {
            return;
        }
        last = now;
        Inventory inv = p.getInventory();
        int kind = type(hand);
        int sel = inv.getSelectedSlot();
        int containerId = p.inventoryMenu.containerId;
        String what = NAMES[kind] + " almost broken";

        // Best source: an unworn matching tool - hotbar first (a direct
        // select), then an unlocked main inventory slot.
        int hot = -1, main = -1;
        // Inventory indices 0 to 8 are the hotbar and 9 to 35 the main inventory. Main indices
        // match inventoryMenu slot numbers.
        for (int i = 0; i < 36; i++) {
            if (i == sel) {
                continue;
            }
            ItemStack s = inv.getItem(i);
            if (type(s) != kind || worn(s)) {
                continue;
            }
            if (i < 9) {
                if (hot < 0) {
                    hot = i;
                }
            } else if (main < 0 && !LockSlots.isLocked(i)) {
                main = i;
            }
        }
        // A hotbar spare needs only a selection change, so slot locks do not block it.
        if (hot >= 0) {
            inv.setSelectedSlot(hot);
            lastHint = now;
            hint(mc, what + ": swapped");
            return;
        }
        boolean handLocked = LockSlots.isLocked(sel);
        if (main >= 0 && !handLocked) {
            // Swap the spare from the main inventory into the selected hotbar slot.
            mc.gameMode.handleContainerInput(containerId, main, sel, ContainerInput.SWAP, p);
            lastHint = now;
            hint(mc, what + ": swapped");
            return;
        }
        // No spare anywhere: put the worn tool away in a free unlocked
        // main slot; with none, only hint.
        int free = handLocked ? -1 : freeMain(p);
        if (free >= 0) {
            // Swapping with an empty slot moves the worn tool there and leaves the hand empty.
            mc.gameMode.handleContainerInput(containerId, free, sel, ContainerInput.SWAP, p);
            lastHint = now;
            hint(mc, what + ": put away");
        } else if (now - lastHint >= HINT) {
            lastHint = now;
            hint(mc, what + (handLocked ? ": slot locked" : ": inventory full"));
        }
    }

    /** An empty, unlocked main-inventory slot, or -1. */
    private static int freeMain(Player p) {
        Inventory inv = p.getInventory();
        // Returns a main-inventory index, which is also a valid inventoryMenu slot number.
        for (int i = 9; i < 36; i++) {
            if (inv.getItem(i).isEmpty() && !LockSlots.isLocked(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The elytra half: once landed, a worn elytra is swapped for a
     * chestplate from the inventory, or put away in a free slot.
     */
    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        Modules.Module m = mod();
        if (m == null || !m.active() || !m.flag("elytra") || skip(p) || mc.gameMode == null) {
            return;
        }
        ItemStack chest = p.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.is(Items.ELYTRA) || !worn(chest)) {
            return;
        }
        long now = System.currentTimeMillis();
        // A swap is never attempted mid-flight. Only the throttled hint is shown.
        if (p.isFallFlying() || !(p.onGround() || p.isInWater())) {
            if (now - lastHint >= HINT) {
                lastHint = now;
                hint(mc, "Elytra almost broken: land to take it off");
            }
            return;
        }
        // Inventory index 38 is the worn chest item, so a locked chest slot blocks the elytra
        // half.
        if (now - last < COOLDOWN || p.containerMenu != p.inventoryMenu || LockSlots.isLocked(38)) {
            return;
        }
        last = now;
        Inventory inv = p.getInventory();
        int containerId = p.inventoryMenu.containerId;
        // First unlocked chest item in the inventory. Hotbar slot i is
        // menu slot 36+i; menu slot 6 is the chest armour slot.
        int plate = -1;
        for (int i = 0; i < 36 && plate < 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && !s.is(Items.ELYTRA) && !LockSlots.isLocked(i)
                    && p.getEquipmentSlotForItem(s) == EquipmentSlot.CHEST) {
                plate = i;
            }
        }
        if (plate >= 0) {
            int menuSlot = plate < 9 ? 36 + plate : plate;
            // The order matters: the plate goes onto the cursor, clicking slot 6 exchanges it with
            // the elytra, and the third click drops the elytra into the plate's old slot. Without
            // the third click, the elytra stays on the cursor.
            mc.gameMode.handleContainerInput(containerId, menuSlot, 0, ContainerInput.PICKUP, p);
            mc.gameMode.handleContainerInput(containerId, 6, 0, ContainerInput.PICKUP, p);
            mc.gameMode.handleContainerInput(containerId, menuSlot, 0, ContainerInput.PICKUP, p);
            lastHint = now;
            hint(mc, "Elytra almost broken: chestplate on");
            return;
        }
        // No plate to wear: park the elytra in a free slot.
        int free = freeMain(p);
        if (free >= 0) {
            // The elytra is picked up from the chest slot and then dropped into the empty slot.
            mc.gameMode.handleContainerInput(containerId, 6, 0, ContainerInput.PICKUP, p);
            mc.gameMode.handleContainerInput(containerId, free, 0, ContainerInput.PICKUP, p);
            lastHint = now;
            hint(mc, "Elytra almost broken: put away");
        } else if (now - lastHint >= HINT) {
            lastHint = now;
            hint(mc, "Elytra almost broken: inventory full");
        }
    }

    private static String info(ItemStack s) {
        return s.isEmpty() ? "empty"
                : BuiltInRegistries.ITEM.getKey(s.getItem()) + " "
                        + (s.getMaxDamage() - s.getDamageValue()) + "/" + s.getMaxDamage()
                        + " type=" + type(s) + " worn=" + (s.isDamageableItem() && worn(s));
    }

    /**
     * Dev verbs: "rescue" logs the module state, "rescuetest" calls
     * blockMining() with the cooldown cleared, "rescuegive" sends /give
     * commands for test items, and the damage verbs set durability
     * through the server's /item.
     */
    public static boolean dev(Minecraft mc, String cmd) {
        String[] a = cmd.trim().split("\\s+");
        LocalPlayer p = mc.player;
        switch (a[0]) {
            case "rescue" -> {
                Modules.Module m = mod();
                LOG.info("[Noway] toolrescue active={} tools={} elytra={} threshold={} creative={} menuOk={}",
                        m != null && m.active(), m != null && m.flag("tools"),
                        m != null && m.flag("elytra"), threshold(), p != null && skip(p),
                        p != null && p.containerMenu == p.inventoryMenu);
                if (p != null) {
                    LOG.info("[Noway] toolrescue hand={} | chest={} | ground={} water={} gliding={}",
                            info(p.getMainHandItem()), info(p.getItemBySlot(EquipmentSlot.CHEST)),
                            p.onGround(), p.isInWater(), p.isFallFlying());
                    Inventory inv = p.getInventory();
                    for (int i = 0; i < 36; i++) {
                        ItemStack s = inv.getItem(i);
                        if (!s.isEmpty() && (type(s) >= 0 || s.is(Items.ELYTRA))) {
                            LOG.info("[Noway] toolrescue slot {}{}: {}", i, LockSlots.isLocked(i) ? " (locked)" : "", info(s));
                        }
                    }
                }
                return true;
            }
            case "rescuetest" -> {
                last = 0;
                LOG.info("[Noway] toolrescue blockMining={} selected={}", blockMining(mc),
                        p == null ? -1 : p.getInventory().getSelectedSlot());
                return true;
            }
            case "rescuegive" -> {
                if (p == null) {
                    return true;
                }
                for (String c : new String[] { "give @s diamond_pickaxe[damage=1500]", "give @s iron_pickaxe",
                        "give @s stone_axe[damage=125]", "give @s elytra[damage=410]", "give @s iron_chestplate" }) {
                    p.connection.sendCommand(c);
                }
                return true;
            }
            case "damagetool", "damageelytra" -> {
                if (p == null || a.length < 2) {
                    return true;
                }
                boolean el = a[0].equals("damageelytra");
                ItemStack s = el ? p.getItemBySlot(EquipmentSlot.CHEST) : p.getMainHandItem();
                if (s.isEmpty() || s.getMaxDamage() <= 0) {
                    LOG.info("[Noway] toolrescue: nothing damageable");
                    return true;
                }
                int pct = Math.max(0, Math.min(100, Integer.parseInt(a[1])));
                // pct is the remaining durability, and the result is capped so at least 1 point
                // remains. For example, max 432 at 5% gives 432 - 21 = 411 damage, and 0% gives
                // 431.
                int dmg = Math.min(s.getMaxDamage() - 1, s.getMaxDamage() - s.getMaxDamage() * pct / 100);
                p.connection.sendCommand("item replace entity @s "
                        + (el ? "armor.chest" : "weapon.mainhand") + " with "
                        + BuiltInRegistries.ITEM.getKey(s.getItem()) + "[damage=" + dmg + "]");
                return true;
            }
            default -> {
                return false;
            }
        }
    }
}
