package com.fenrelix.client;

import com.fenrelix.client.mixin.FishingHookAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Keeps mining and fishing going while the pause menu or a Noway screen is open.
 *
 * <p>Mining continues only if the attack key was held on a block when the menu opened.
 * Fishing continues only if a line was out: a bite is reeled in and the rod is cast again.
 */
public final class KeepGoing {
    private KeepGoing() {}

    static Modules.Module mod;

    /** What the player was doing when the menu opened. */
    private static boolean mining, fishing;

    static Modules.Module module() {
        mod = new Modules.Module("keepgoing", "Keep Going",
                "Mining and fishing keep running while the menu is open", true).isNew().icon(Items.IRON_PICKAXE);
        return mod;
    }

    private static boolean menu(Minecraft mc) {
        // Only ours and the pause menu.
        return mc.screen instanceof PauseScreen || mc.screen.getClass().getName().startsWith("com.fenrelix.");
    }

    /** Ticks until the rod is cast again, or -1 when no recast is pending. */
    private static int recastIn = -1;

    /** Whether the attack key was held on a block on the last tick without a screen. */
    private static boolean wasMining;

    /** Ticks to wait before using the rod again. */
    private static int cooldown;

    static void tick(Minecraft mc) {
        if (mod == null || !mod.active() || mc.player == null || mc.gameMode == null) {
            // Without the module, a player or a game mode, nothing carries into the next menu.
            fishing = mining = false;
            return;
        }

        if (mc.screen == null) {
            // Remember what is going on while no screen is open.
            boolean held = mc.options.keyAttack.isDown();
            wasMining = held && mc.hitResult instanceof BlockHitResult b
                    && b.getType() == HitResult.Type.BLOCK;
            // These flags hold only what was true on the last tick with no screen open, so only
            // activity already running when the menu opened carries on.
            mining = wasMining;
            fishing = mc.player.fishing != null;
            // Clears any recast still pending from an earlier menu.
            recastIn = -1;
            return;
        }

        if (!menu(mc)) {
            fishing = false;
            mining = false; // any other screen stops both
            return;
        }

        if (mining && mc.hitResult instanceof BlockHitResult b
                && b.getType() == HitResult.Type.BLOCK
                && !mc.player.isUsingItem()
                && mc.gameMode.continueDestroyBlock(b.getBlockPos(), b.getDirection())) {
            mc.player.swing(InteractionHand.MAIN_HAND);
        }

        if (fishing) fish(mc);
    }

    /** Reels in on a bite and casts again a little later, while a rod is in either hand. */
    private static void fish(Minecraft mc) {
        InteractionHand hand = mc.player.getMainHandItem().is(Items.FISHING_ROD) ? InteractionHand.MAIN_HAND
                : mc.player.getOffhandItem().is(Items.FISHING_ROD) ? InteractionHand.OFF_HAND : null;
        // Once cleared, fishing stays off until the menu closes and reopens with a line out.
        if (hand == null) { fishing = false; return; } // no rod in hand

        if (cooldown > 0) cooldown--;

        FishingHook hook = mc.player.fishing;
        // The cooldown keeps one bite from being reeled in twice.
        if (hook != null && cooldown == 0 && ((FishingHookAccessor) hook).noway$biting()) {
            mc.gameMode.useItem(mc.player, hand); // reel in
            mc.player.swing(hand);
            cooldown = 10;
            recastIn = 15;
            return;
        }

        // With no line out and nothing pending, a cast is scheduled 15 ticks ahead.
        if (hook == null && recastIn < 0 && cooldown == 0) recastIn = 15;

        if (recastIn > 0 && --recastIn == 0) {
            recastIn = -1;
            // A line already out when the countdown ends is not cast over.
            if (mc.player.fishing == null) {
                mc.gameMode.useItem(mc.player, hand); // recast
                mc.player.swing(hand);
                cooldown = 10;
            }
        }
    }
}
