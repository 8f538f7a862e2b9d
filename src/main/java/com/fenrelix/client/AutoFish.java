/*
 * Automates fishing with a rod in either hand: tick() runs each client tick and does nothing until
 * module() has built the module. On a bite it reels in and arms a recast countdown that casts
 * again at zero if no hook is out.
 */
package com.fenrelix.client;

import com.fenrelix.client.mixin.FishingHookAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;

/**
Reels the hook in when a fish bites and, if enabled, casts again after Recast ticks.
 */
public final class AutoFish {
	static Modules.Module mod;
	private AutoFish() {
	}

	/**
	 * recastIn is -1 when no recast is pending; cooldown counts the ticks left until the rod may
	 * be used again.
	 */
	private static int recastIn = -1, cooldown;

	static Modules.Module module() {
		mod = new Modules.Module("autofish", "Auto Fish",
				"Reels in when a fish bites and casts again", false)
				.val("Recast", 15, 5, 60, " ticks")
				.flag("recast", true, "Cast again")
				.isNew()
				.icon(net.minecraft.world.item.Items.FISHING_ROD);
		return mod;
	}

	/**
	 * The main hand wins when both hands hold a rod; a null result makes tick() drop any pending
	 * recast.
	 */
	private static InteractionHand rodHand(Minecraft mc) {
		if (mc.player.getMainHandItem().is(Items.FISHING_ROD)) return InteractionHand.MAIN_HAND;
		if (mc.player.getOffhandItem().is(Items.FISHING_ROD)) return InteractionHand.OFF_HAND;
		return null;
	}

	static void tick(net.minecraft.client.Minecraft mc) {
		if (mod == null || !mod.active() || mc.player == null || mc.gameMode == null || mc.screen != null) {
			recastIn = -1;
			return;
		}
		InteractionHand hand = rodHand(mc);
		if (hand == null) {
			recastIn = -1;
			return;
		}
		// Counting down before the bite check blocks a second use for 10 ticks while the hook may
		// still report a bite.
		if (cooldown > 0) cooldown--;
		net.minecraft.world.entity.projectile.FishingHook hook = mc.player.fishing;
		if (hook != null && cooldown == 0 && ((FishingHookAccessor) hook).noway$biting()) {
			mc.gameMode.useItem(mc.player, hand);
			mc.player.swing(hand);
			KeepCursor.LOG.info("[Noway] autofish: bite, reel in");
			cooldown = 10;
			recastIn = mod.flag("recast") ? mod.o.val : -1;
			return;
		}
		if (recastIn > 0 && --recastIn == 0) {
			recastIn = -1;
			if (mc.player.fishing == null) {
				mc.gameMode.useItem(mc.player, hand);
				mc.player.swing(hand);
				cooldown = 10;
				KeepCursor.LOG.info("[Noway] autofish: recast");
			}
		}
	}
}
