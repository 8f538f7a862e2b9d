/*
 * Computes a per-slot armor opacity from the module's settings. alpha() takes the slot being drawn
 * and the render state and returns a value in [0,1], or -1 to draw normally. dev() sets all four
 * values, and optionally the target, from a whitespace-separated string, then enables and saves
 * the module.
 */
package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

/** Hide or fade armor piece by piece, on yourself or on everyone.
 *  Visual only. */
public final class HideArmor {
    private HideArmor() {}

    public static float cur = -1f;

    /**
     * Assigned in module(). alpha() returns -1 until then, but dev() dereferences it directly.
     */
    static Modules.Module M;

    static Modules.Module module() {
        return M = new Modules.Module("hidearmor", "Hide Armor",
                "Hide or fade armor piece by piece, on yourself or on everyone. Visual only", false)
                .num("Helmet", 40, 0, 100, " %")
                .num("Chestplate", 40, 0, 100, " %")
                .num("Leggings", 40, 0, 100, " %")
                .num("Boots", 40, 0, 100, " %")
                .flag("linked", false, "Linked: every piece uses the Helmet value")
                .choice("Applies to", 0, "ONLY ME", "ALL PLAYERS")
                .icon(Items.DIAMOND_CHESTPLATE).isNew();
    }

    /** alpha ([0..1]) for the piece being drawn, or -1 when untouched. */
    public static float alpha(EquipmentSlot slot, HumanoidRenderState s) {
        Modules.Module m = M;
        // Only avatar render states are affected, and invisible ones are left untouched.
        if (m == null || !m.active() || !(s instanceof AvatarRenderState a)
                || s.isInvisible) return -1f;
        // "ONLY ME" matches the render state's entity id against the local player's id.
        if (m.choice("Applies to") == 0) {
            LocalPlayer p = Minecraft.getInstance().player;
            if (p == null || a.id != p.getId()) return -1f;
        }
        // When linked, every slot uses Helmet. Non-armor slots get null and stay untouched.
        String label = m.flag("linked") ? "Helmet" : switch (slot) {
            case HEAD -> "Helmet"; case CHEST -> "Chestplate"; case LEGS -> "Leggings";
            case FEET -> "Boots"; default -> null; };
        if (label == null) return -1f;
        int v = Math.max(0, Math.min(100, m.num(label)));
        // 40 gives 0.4. 100 returns -1 so the piece draws normally instead of at alpha 1.
        return v >= 100 ? -1f : v / 100f;
    }

    static boolean dev(String c) {
        // Expects a leading word, four numbers, and an optional "all". For example "x 0 50 100 20
        // all" sets Helmet 0, Chestplate 50, Leggings 100, Boots 20 and all players. Any other
        // fifth token means ONLY ME. Values are clamped to 0..100, and a non-number makes parseInt
        // throw.
        String[] p = c.trim().split("\\s+");
        if (p.length < 5) return false;
        String[] l = {"Helmet", "Chestplate", "Leggings", "Boots"};
        for (int i = 0; i < 4; i++)
            M.o.nums.put(l[i], Math.max(0, Math.min(100, Integer.parseInt(p[i + 1]))));
        if (p.length > 5) M.o.choices.put("Applies to", p[5].equals("all") ? 1 : 0);
        M.enabled = true;
        Modules.save();
        return true;
    }
}
