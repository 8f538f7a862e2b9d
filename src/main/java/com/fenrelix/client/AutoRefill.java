package com.fenrelix.client;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

/** Watches the hotbar and offhand and, when a stack runs out, swaps in a matching stack (same item and components) from the inventory. */
public final class AutoRefill {
	/**
	 * Indexes 0-8 are the hotbar and 9 is the offhand, which is inventory slot 40.
	 */
	private static final ItemStack[] LAST = new ItemStack[10];
	private static int cooldown;

	public static void tick(Minecraft mc) {
		LocalPlayer p = mc.player;
		// Inactive: forget the last seen stacks.
		if (p == null || mc.gameMode == null || !Modules.byId("autorefill").active()) {
			Arrays.fill(LAST, null);
			return;
		}
		if (cooldown > 0) cooldown--;
		Inventory inv = p.getInventory();
		for (int s = 0; s < 10; s++) {
			int slot = s == 9 ? 40 : s;
			ItemStack now = inv.getItem(slot);
			ItemStack was = LAST[s];
			// Fires only on the tick a remembered stack becomes empty. It also needs no screen
			// open and the player's own inventory menu active.
			if (now.isEmpty() && was != null && !LockSlots.isLocked(slot) && !was.isEmpty() && cooldown == 0
					&& mc.screen == null && p.containerMenu == p.inventoryMenu) {
				// Swap the first matching unlocked stack of the main inventory into the emptied slot.
				for (int i = 9; i < 36; i++) {
					ItemStack c = inv.getItem(i);
					if (!c.isEmpty() && !LockSlots.isLocked(i) && ItemStack.isSameItemSameComponents(c, was)) {
						// A SWAP whose button is the hotbar index, or 40 for the offhand,
						// exchanges that slot with slot i.
						mc.gameMode.handleContainerInput(p.inventoryMenu.containerId, i, s == 9 ? 40 : s,
								ContainerInput.SWAP, p);
						cooldown = 3;
						break;
					}
				}
			}
			// A copy, so later changes to the live stack do not alter the remembered one.
			LAST[s] = now.isEmpty() ? null : now.copy();
		}
	}
}
