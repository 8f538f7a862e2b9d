/*
 * Runs each client tick and, while the attack key is held on a non-air block with no screen open,
 * selects the hotbar slot holding the best tool for that block. The field prevSlot records the
 * slot that was selected before the first switch in a mining stretch, and was records that mining
 * was seen. On the first tick without mining, the old slot is restored if the back flag is set.
 * Turning the module off or leaving the world clears both fields.
 */
package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Auto Tool: while you mine, the hotbar is switched to the best tool for the
 * block under the cursor. Only the selected slot changes, nothing moves in
 * your inventory. On release your old slot comes back if "back" is set.
 */
public final class AutoTool {
    private AutoTool() {
    }

    private static int prevSlot = -1;
    private static boolean was;

    public static Modules.Module module() {
        return new Modules.Module("autotool", "Auto Tool",
                "Mining a block switches the hotbar to the best tool for it (only a slot change); your old slot comes back when you stop", true)
                .flag("back", true);
    }

    public static void tick(Minecraft mc) {
        Modules.Module m = Modules.byId("autotool");
        if (!m.active() || mc.player == null || mc.level == null) {
            was = false;
            prevSlot = -1;
            return;
        }
        boolean mining = mc.screen == null && mc.options.keyAttack.isDown()
                && mc.hitResult instanceof BlockHitResult
                && mc.hitResult.getType() == HitResult.Type.BLOCK;
        Inventory inv = mc.player.getInventory();
        if (mining) {
            BlockState st = mc.level.getBlockState(
                    ((BlockHitResult) mc.hitResult).getBlockPos());
            // Air returns early without touching was or prevSlot.
            if (st.isAir()) return;
            int sel = inv.getSelectedSlot();
            int bestI = sel;
            ItemStack cur = inv.getItem(sel);
            float best = cur.getDestroySpeed(st);
            boolean bestOk = cur.isCorrectToolForDrops(st);
            // A low current tool competes as speed 1.0 and not correct for drops, so any other
            // usable tool that is correct, or faster than 1.01, replaces it.
            if (ToolRescue.lowTool(cur)) { // a low tool is not worth keeping selected
                best = 1.0F;
                bestOk = false;
            }
            for (int i = 0; i < 9; i++) {
                ItemStack s = inv.getItem(i);
                if (s.isEmpty() || ToolRescue.lowTool(s)) continue;
                float sp = s.getDestroySpeed(st);
                boolean ok = s.isCorrectToolForDrops(st);
                // Being correct for drops beats speed; among tools that are equally correct, a
                // slot must be more than 0.01 faster to win, so ties keep the earlier choice. E.g.
                // a selected item at speed 1.5 that is not correct loses to a correct slot at
                // speed 8.
                if (ok && !bestOk || ok == bestOk && sp > best + 0.01F) {
                    best = sp;
                    bestOk = ok;
                    bestI = i;
                }
            }
            if (bestI != sel) {
                // Only the first switch records prevSlot, so later switches in the same stretch
                // still restore the original slot.
                if (prevSlot < 0) prevSlot = sel;
                inv.setSelectedSlot(bestI);
            }
            was = true;
        } else if (was) {
            was = false;
            if (m.flag("back") && prevSlot >= 0 && prevSlot < 9)
                inv.setSelectedSlot(prevSlot);
            prevSlot = -1;
        }
    }
}
