/*
 * Shows a small panel while the main-hand item has a piercing or kinetic weapon component. The Hud
 * that module() installs reports a size that must match what draw() paints: 0×0 with no spear,
 * otherwise 92 wide and 22 tall, or 40 tall while the item is in use. When idle, the panel shows
 * the attack-strength meter and speed. While the item is in use, it shows the charge delay, then
 * the remaining damage window with a damage estimate, plus three pills coloured by each condition.
 */
package com.fenrelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.KineticWeapon;

public final class SpearHud {
    /**
     * W is the panel width shared by size() and draw(); the colours are ARGB.
     */
    static final int W = 92, GREEN = 0xFF6EE07A, YELLOW = 0xFFF2C94C, RED = 0xFFFF5555, GREY = 0xFF6A6A6A;

    private SpearHud() {}

    static Modules.Module module() {
        Modules.Module m = new Modules.Module("spearhud", "Spear HUD",
            "Charge bar, charge windows, speed and damage preview while you hold a spear. Visual only", false)
            .pos(50, 70).isNew();
        m.hud = new Modules.Hud() {
            public int[] size(Minecraft mc, net.minecraft.client.gui.Font f, Modules.Module mod) {
                // This height must match the h computed in draw(), or the box and the layout space
                // will disagree.
                return spear(mc) == null ? new int[] {0, 0} : new int[] {W, mc.player.isUsingItem() ? 40 : 22};
            }
            public void draw(GuiGraphicsExtractor g, Minecraft mc, net.minecraft.client.gui.Font f, Modules.Module mod) {
                SpearHud.draw(g, mc, f, mod);
            }
        };
        return m;
    }

    static ItemStack spear(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null) return null;
        ItemStack s = p.getMainHandItem();
        // Returns null when there is no player or when the item has neither component; callers
        // treat null as "no panel".
        return (s.get(DataComponents.PIERCING_WEAPON) != null || s.get(DataComponents.KINETIC_WEAPON) != null) ? s : null;
    }

    static void draw(GuiGraphicsExtractor g, Minecraft mc, net.minecraft.client.gui.Font f, Modules.Module m) {
        ItemStack st = spear(mc);
        if (st == null) return;
        LocalPlayer p = mc.player;
        int text = Modules.argb(255, Modules.rgb(m));
        boolean using = p.isUsingItem();
        int h = using ? 40 : 22;
        if (m.o.bg > 0) Modules.hudBox(g, 0, 0, W, h, m);

        // Motion is in blocks per tick, and ×20 converts it to blocks per second at 20 ticks per
        // second.
        double speed = KineticWeapon.getMotion(p).length() * 20.0;
        KineticWeapon kw = st.get(DataComponents.KINETIC_WEAPON);
        if (!using) {
            // Swing-meter readout for the jab.
            float c = Math.min(1f, p.getAttackStrengthScale(0f));
            // Readiness decides the label and the green colour; the meter value only chooses
            // yellow (above 0.6) or red when the jab is not ready.
            boolean ready = !p.cannotAttackWithItem(st, 0);
            bar(g, 2, 2, W - 4, c, ready ? GREEN : c > 0.6f ? YELLOW : RED);
            g.text(f, ready ? "JAB READY" : "JAB " + Math.round(c * 100) + "%", 3, 11, ready ? GREEN : text, m.o.shadow);
            g.text(f, String.format("%.1f b/s", speed), W - 3 - f.width(String.format("%.1f b/s", speed)), 11, text, m.o.shadow);
            return;
        }

        // An item with only the piercing component shows an empty box while in use.
        if (kw == null) return;
        // t counts ticks past the charge delay and is negative while the weapon is still charging.
        int t = p.getTicksUsingItem() - kw.delayTicks();
        if (t < 0) {
            // For example, a 10-tick delay after 4 ticks of use gives a red bar at 0.4.
            float c = (float) p.getTicksUsingItem() / Math.max(1, kw.delayTicks());
            bar(g, 2, 2, W - 4, c, RED);
            g.text(f, "CHARGING", 3, 11, RED, m.o.shadow);
        } else {
            // Fraction of the damage window left; for example, a maximum of 40 ticks at t = 10
            // gives 0.75 (green). With no damage conditions it is 0 (grey).
            float left = kw.damageConditions().map(c -> 1f - (float) t / Math.max(1, c.maxDurationTicks())).orElse(0f);
            bar(g, 2, 2, W - 4, Math.max(0f, left), left > 0.4f ? GREEN : left > 0f ? YELLOW : GREY);
            String dmg = kw.damageConditions().isPresent() && left > 0f
                ? String.format("≈ %.1f dmg", (speed / 20.0) * kw.damageMultiplier() * 2.0) : "-";
            g.text(f, dmg, 3, 11, text, m.o.shadow);
        }
        g.text(f, String.format("%.1f b/s", speed), W - 3 - f.width(String.format("%.1f b/s", speed)), 11, text, m.o.shadow);
        // The three 28-wide pills start at x 2, 32 and 62 and fit inside the 92-wide panel.
        pill(g, f, 2, 24, "DMG", kw.damageConditions().orElse(null), t, speed, m);
        pill(g, f, 32, 24, "KB", kw.knockbackConditions().orElse(null), t, speed, m);
        pill(g, f, 62, 24, "DISM", kw.dismountConditions().orElse(null), t, speed, m);
    }

    static void bar(GuiGraphicsExtractor g, int x, int y, int w, float v, int col) {
        g.fill(x, y, x + w, y + 6, 0x66000000);
        g.fill(x, y, x + Math.round(w * Math.max(0f, Math.min(1f, v))), y + 6, col);
    }

    static void pill(GuiGraphicsExtractor g, net.minecraft.client.gui.Font f, int x, int y, String name,
                     KineticWeapon.Condition c, int t, double speed, Modules.Module m) {
        // A pill is grey when its condition is absent, before the delay or past its maximum
        // duration. Otherwise it is green if the speed in blocks per tick meets minSpeed, and
        // yellow if not.
        int col = c == null || t < 0 || t > c.maxDurationTicks() ? GREY : speed / 20.0 >= c.minSpeed() ? GREEN : YELLOW;
        g.fill(x, y, x + 28, y + 13, col & 0xFFFFFF | 0x55000000);
        g.text(f, name, x + (28 - f.width(name)) / 2, y + 3, col, m.o.shadow);
    }
}
