package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.ContainerInput;

/** Press jump 5 times within 1.5 seconds and the elytra moves onto the chest
 *  slot, or a chestplate replaces a worn elytra. Real items are moved with
 *  inventory clicks. */
public final class ElytraSwitch {
    private static final List<Long> PRESSES = new ArrayList<>();
    private static boolean wasDown;
    private static final int COUNT = 5;
    private static final long WINDOW = 1500L;

    public static void tick(Minecraft mc) {
        net.minecraft.client.player.LocalPlayer player = mc.player;
        if (player == null || mc.gameMode == null || !Modules.byId("elytraswitch").active()) {
            // Forget a half-made gesture.
            wasDown = false; PRESSES.clear(); return;
        }
        // Only jumps pressed with no screen open count.
        boolean down = mc.screen == null && mc.options.keyJump.isDown();
        // Counts only the press edge, so holding jump counts once.
        if (down && !wasDown) {
            long now = System.currentTimeMillis();
            PRESSES.add(now);
            // Presses older than 1500 ms are dropped after the new one is added. Presses at 0,
            // 300, 600, 900 and 1200 ms trigger, but if the fifth comes at 1600 the first has
            // expired.
            PRESSES.removeIf(t -> now - t > WINDOW);
            // Cleared on trigger so a sixth press starts a new count instead of firing again.
            if (PRESSES.size() >= COUNT) { PRESSES.clear(); swap(mc); }
        }
        wasDown = down;
    }

    /** Finds an elytra (or, while one is worn, another chest-slot item) in the
     *  main inventory and swaps it with the chest slot. Locked slots are left
     *  alone. */
    private static void swap(Minecraft mc) {
        net.minecraft.client.player.LocalPlayer player = mc.player;
        if (player.containerMenu != player.inventoryMenu) return; // only in the player's own inventory menu
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        boolean wearing = player.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST)
                .is(net.minecraft.world.item.Items.ELYTRA);
        int found = -1;
        // Inventory slots 0–35, the hotbar and main inventory. The search stops at the first
        // match.
        for (int i = 0; i < 36 && found < 0; i++) {
            var s = inv.getItem(i);
            if (s.isEmpty() || LockSlots.isLocked(i)) continue;
            if (!wearing && s.is(net.minecraft.world.item.Items.ELYTRA)) found = i;
            // While wearing an elytra, take the first other item that goes in the chest slot.
            else if (wearing && !s.is(net.minecraft.world.item.Items.ELYTRA)
                    && player.getEquipmentSlotForItem(s) == net.minecraft.world.entity.EquipmentSlot.CHEST)
                found = i;
        }
        // Nothing moves if inventory index 38 is locked.
        if (found < 0 || LockSlots.isLocked(38)) return;
        // Hotbar slots 0–8 sit at menu slots 36–44, so hotbar 2 maps to 38. Main slots 9–35 keep
        // their numbers.
        int slot = found < 9 ? 36 + found : found;
        int id = player.inventoryMenu.containerId;
        // Pick up the item, swap it with the chest slot (menu slot 6), put the old one back.
        mc.gameMode.handleContainerInput(id, slot, 0, ContainerInput.PICKUP, player);
        mc.gameMode.handleContainerInput(id, 6, 0, ContainerInput.PICKUP, player);
        // If the chest slot was empty, the cursor is already empty here and this click does
        // nothing.
        mc.gameMode.handleContainerInput(id, slot, 0, ContainerInput.PICKUP, player);
    }
}
