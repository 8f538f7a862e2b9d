package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.PiercingWeapon;

import org.lwjgl.glfw.GLFW;

/**
 * Auto-dashes with your lunge spear while the key is held,
 * returning to your previous slot when you let go.
 */
public final class SpearDash {
    private SpearDash() {}

    static Modules.Module module() {
        return new Modules.Module("speardash", "Spear Dash",
                "Hold the key: auto-dash with your Lunge spear as fast as possible. WARNING: could ban you on servers", false)
            .val("Speed", 60, 0, 100, "%").key("Dash key", GLFW.GLFW_KEY_G).isNew();
    }

    /**
     * Slot that was selected when the key went down; -1 while no dash is active.
     */
    private static int back = -1;

    static void tick(Minecraft mc, boolean down) {
        LocalPlayer p = mc.player;
        // With no player, for example outside a world, the remembered slot is dropped.
        if (p == null || mc.gameMode == null) { back = -1; return; }
        Inventory inv = p.getInventory();

        if (!down) {
            if (back >= 0) { inv.setSelectedSlot(back); back = -1; }
            return;
        }

        // Find the lunge spear in the hotbar.
        int spear = -1;
        for (int i = 0; i < 9; i++)
            if (inv.getItem(i).get(DataComponents.PIERCING_WEAPON) != null) { spear = i; break; }
        if (spear < 0) return;

        int cur = inv.getSelectedSlot();
        if (back < 0) back = cur;

        // Prefer an empty hotbar slot to rest on between dashes.
        int light = -1;
        for (int i = 0; i < 9; i++)
            if (inv.getItem(i).isEmpty()) { light = i; break; }
        // Fallback rest slot: the original slot, unless that holds the spear; then the next slot,
        // with 8 wrapping to 0.
        if (light < 0) light = (back != spear) ? back : (spear + 1) % 9;

        // Switch to the rest slot first; the dash happens on a later tick.
        if (cur != light) { inv.setSelectedSlot(light); return; }

        ItemStack st = inv.getItem(spear);
        PiercingWeapon pw = st.get(DataComponents.PIERCING_WEAPON);
        if (pw == null || p.isHandsBusy()) return;
        // Gate on the vanilla swing meter; threshold comes from the Speed slider.
        Modules.Module sd = Modules.byId("speardash");
        // Speed 60 gives need = 0.4; Speed 100 accepts any charge.
        float need = 1f - ((sd == null ? 60 : sd.o.val) / 100f);
        if (p.getAttackStrengthScale(0f) < need) return;

        // The spear is selected only for the attack, and the rest slot is restored within the same
        // tick.
        inv.setSelectedSlot(spear);
        mc.gameMode.piercingAttack(pw);
        p.swing(InteractionHand.MAIN_HAND);
        inv.setSelectedSlot(light);
    }
}
