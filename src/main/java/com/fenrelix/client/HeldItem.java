/*
 * Shows the selected hotbar item's name, enchantments and optional durability bar above the
 * hotbar, in place of the vanilla held-item tooltip. tick() runs once per client tick and compares
 * the selected slot and stack with the last ones seen. On a change it copies the stack into shown
 * and starts timer; otherwise timer counts down. Two renderers read that shared state. The
 * replaced vanilla element in init draws at the fixed anchor while the position is untouched. The
 * module's hud card draws when the position has been moved, or in layout mode. Both build the same
 * content through measure and paint.
 */
package com.fenrelix.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

/** Replaces the vanilla held-item tooltip with the Bedrock look: item name
 *  in rarity color, enchantments and optional durability bar above the
 *  hotbar. Holds the duration, then fades out over 0.5s; reacts to the
 *  selected slot (switching also counts). */
final class HeldItem {
    private HeldItem() {}

    /**
     * The last FADE ticks of timer are the fade-out, so alpha drops from 1 to 0 as timer goes from
     * 10 to 0.
     */
    static final int FADE = 10; // 10 ticks = 0.5s
    static final int PAD = 4;
    /**
     * Height of one enchantment row. measure adds LINE per row and paint advances 1 + (LINE - 1),
     * so the two agree.
     */
    static final int LINE = 10;

    /**
     * Set by module(). duration() reads it without a null check, so module() must run before
     * tick().
     */
    static Modules.Module mod;

    /**
     * Copy of the last selected stack seen, used only to detect a change. shown is the separate
     * copy being drawn.
     */
    private static ItemStack last = ItemStack.EMPTY;
    private static ItemStack shown = ItemStack.EMPTY;
    private static int lastSlot = -1;
    /**
     * Ticks left to show: above FADE means full opacity, 1..FADE means fading, 0 means hidden.
     */
    private static int timer;
    /**
     * Compared by identity to catch a respawn or a level change.
     */
    private static Player lastPlayer;
    private static Level lastLevel;

    static Modules.Module module() {
        mod = new Modules.Module("helditem", "Held Item",
                "Bedrock-style item name with enchantments above the hotbar", true)
                .flag("enchants", true, "Show enchantments")
                .flag("durability", false, "Durability bar")
                .choice("Duration", 1, "1s", "2s", "4s")
                .choice("Max Lines", 1, "2", "4", "8")
                .pos(50.0, 100.0).isNew().icon(Items.GOLDEN_SWORD);
        mod.hud = new Modules.Hud() {
            @Override
            public int[] size(Minecraft mc, Font f, Modules.Module m) {
                ItemStack s = stackToDraw(mc);
                // A 0x0 size when nothing is showing keeps the card from taking up space.
                return (s.isEmpty() || !m.active()) ? new int[]{0, 0} : measure(f, s, m);
            }
            @Override
            public void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Modules.Module m) {
                // When the position is untouched the native element draws, so the card only draws
                // in layout mode, where it serves as a drag target.
                if (auto(m) && !Modules.layoutMode) return; // native element does the work
                ItemStack s = stackToDraw(mc);
                if (s.isEmpty() || !m.active()) return;
                int[] sz = measure(f, s, m);
                paint(g, f, s, m, 0, 0, sz[0], sz[1], Modules.layoutMode ? 1f : alpha(mc));
            }
        };
        return mod;
    }

    /** Untouched position means: draw through the native element. Once it
     *  is dragged elsewhere, the hud card paints it. */
    static boolean auto(Modules.Module m) {
        // Exact match with the default position set in module(); any drag breaks the match.
        return m.o.x == 50 && m.o.y == 100;
    }

    static void init() {
        // While the module is active and a player exists, the vanilla tooltip is never drawn;
        // otherwise the original element runs.
        HudElementRegistry.replaceElement(
                VanillaHudElements.HELD_ITEM_TOOLTIP,
                orig -> (g, tracker) -> {
                    Minecraft mc = Minecraft.getInstance();
                    if (mod != null && mod.active() && mc.player != null) {
                        if (auto(mod) && !mc.player.isSpectator() && timer > 0 && !shown.isEmpty()) {
                            var f = PlainFont.get();
                            int[] size = measure(f, shown, mod);
                            // vanilla anchor: just above the hotbar
                            float k = mod.o.scale / 100f;
                            int w = Math.round(size[0] * k);
                            int h = Math.round(size[1] * k);
                            // Resolves to guiHeight - 46; on a 240-high GUI the box's bottom edge
                            // sits at y 194.
                            int bottom = g.guiHeight() - 59 + 9 + PAD;
                            // Lowered by 14 when the game mode cannot hurt the player.
                            if (mc.gameMode != null && !mc.gameMode.canHurtPlayer())
                                bottom += 14;
                            int x = (g.guiWidth() - w) / 2;
                            int y = bottom - h;
                            // Nothing is drawn this frame when MakeRoom reports the box as
                            // covered.
                            if (MakeRoom.covered(x, y, w, h)) return;
                            var pose = g.pose();
                            pose.pushMatrix();
                            // Translate before scale, so paint works in unscaled content
                            // coordinates from 0,0 and lands at x,y.
                            pose.translate(x, y);
                            pose.scale(k, k);
                            paint(g, f, shown, mod, 0, 0, size[0], size[1], alpha(mc));
                            pose.popMatrix();
                        }
                    } else orig.extractRenderState(g, tracker);
                });
    }

    static void tick(Minecraft mc) {
        var p = mc.player;
        // With no player or level, all state is cleared so the next join starts fresh.
        if (p == null || mc.level == null) { reset(); return; }
        // spawned or logged back in: whatever is in hand counts as seen
        if (p != lastPlayer || mc.level != lastLevel) {
            lastPlayer = p; lastLevel = mc.level;
            last = p.getInventory().getSelectedItem().copy();
            lastSlot = p.getInventory().getSelectedSlot();
            timer = 0; shown = ItemStack.EMPTY;
            return;
        }
        ItemStack now = p.getInventory().getSelectedItem();
        int slot = p.getInventory().getSelectedSlot();
        // Fires on a slot switch even to an identical stack, or on an item or component change in
        // the same slot. A count change alone does not fire, since the comparison ignores count.
        if (slot != lastSlot || !ItemStack.isSameItemSameComponents(now, last)) {
            lastSlot = slot;
            last = now.copy();
            if (now.isEmpty()) {
                // empty hand: disappear right away
                timer = 0;
                shown = ItemStack.EMPTY;
            } else {
                shown = now.copy();
                // Duration "2s" gives 40 + 10 = 50 ticks: 40 at full opacity, then 10 fading.
                timer = duration() + FADE;
            }
        } else if (timer > 0) {
            timer--;
        }
        // same item: keep the shown count in step
        // -- but ONLY when there is actually something showing
        if (timer > 0 && !now.isEmpty()) shown.setCount(now.getCount());
    }

    static void reset() {
        last = ItemStack.EMPTY;
        shown = ItemStack.EMPTY;
        lastSlot = -1;
        timer = 0;
        lastPlayer = null;
        lastLevel = null;
    }

    static int duration() {
        // The saved choice is clamped to 0..2, so an out-of-range value maps to the nearest entry.
        return new int[]{20, 40, 80}[Math.max(0, Math.min(2, mod.choice("Duration")))];
    }

    static float alpha(Minecraft mc) {
        if (timer <= 0) return 0f;
        if (timer > FADE) return 1f;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // The partial tick smooths the fade between ticks: timer 5 with pt 0.5 gives 0.45.
        return Math.max(0f, Math.min(1f, (timer - pt) / (float) FADE));
    }

    static ItemStack stackToDraw(Minecraft mc) {
        // layout mode shows SOMETHING to drag around (empty hand: a sword)
        if (Modules.layoutMode) {
            ItemStack s = mc.player == null ? ItemStack.EMPTY : mc.player.getInventory().getSelectedItem();
            return s.isEmpty() ? new ItemStack(Items.DIAMOND_SWORD) : s;
        }
        return timer > 0 ? shown : ItemStack.EMPTY;
    }

    // ---- content (shared by the native paint and our card) ----------------

    static Component name(ItemStack s) {
        MutableComponent c = Component.empty().append(s.getHoverName())
                .withStyle(s.getRarity().color());
        // renamed items italic, like vanilla
        if (s.has(DataComponents.CUSTOM_NAME))
            c.withStyle(ChatFormatting.ITALIC);
        return c;
    }

    static List<Component> enchants(ItemStack s, Modules.Module m) {
        List<Component> out = new ArrayList<>();
        if (!m.flag("enchants")) return out;
        var e = s.get(DataComponents.ENCHANTMENTS);
        // Falls back to stored enchantments, so enchanted books list theirs too.
        if (e == null || e.isEmpty())
            e = s.get(DataComponents.STORED_ENCHANTMENTS);
        if (e == null || e.isEmpty()) return out;
        int max = new int[]{2, 4, 8}[Math.max(0, Math.min(2, m.choice("Max Lines")))];
        List<Component> all = new ArrayList<>();
        for (var en : e.entrySet())
            all.add(Enchantment.getFullname(en.getKey(), en.getIntValue()));
        if (all.size() <= max) return all;
        out.addAll(all.subList(0, max - 1));
        out.add(Component.literal("+" + (all.size() - (max - 1)) + " more")
                .withStyle(ChatFormatting.GRAY));
        return out;
    }

    static boolean bar(ItemStack s, Modules.Module m) {
        return m.flag("durability") && s.isDamageableItem();
    }

    /** WIDTH+HEIGHT of the content box. */
    static int[] measure(Font f, ItemStack s, Modules.Module m) {
        int w = f.width(name(s));
        List<Component> en = enchants(s, m);
        for (Component c : en) w = Math.max(w, f.width(c));
        // A stack with two enchantments and the bar gives 4 + 9 + 4 + 20 + 4 - 1 = 40.
        int h = PAD + 9 + (bar(s, m) ? PAD : 0) + en.size() * LINE + PAD - 1;
        // Adds 10 pixels to the widest line for horizontal padding.
        return new int[]{w + 8 + 2, h};
    }

    /** Paint at (x,y) with al opacity. No icon: like vanilla, only name
     *  and enchantments are drawn in the hotbar tooltip. */
    static void paint(GuiGraphicsExtractor g, Font f, ItemStack s,
            Modules.Module m, int x, int y, int w, int h, float al) {
        // Near-invisible frames are skipped entirely.
        if (al <= 0.02f) return;
        Holo.glass(g, x, y, w, h, al * 0.9f);
        int white = Holo.argb(al, 0xFFFFFF);
        Component n = name(s);
        int ty = y + PAD;
        g.text(f, n, x + (w - f.width(n)) / 2, ty, white, true);
        ty += 9;
        if (bar(s, m)) {
            // Spans the content width, matching the 10 pixels of padding that measure adds.
            int bw = w - 8 - 2;
            int bx = x + PAD + 1;
            // Max 250 with 50 damage gives 0.8. The Math.max keeps a zero max damage from dividing
            // by zero.
            float left = 1f - (float) s.getDamageValue() / Math.max(1, s.getMaxDamage());
            // Dark track first, then the remaining fraction drawn over it.
            g.fill(bx, ty + 1, bx + bw, ty + 3, Holo.argb(al * .35f, 0));
            g.fill(bx, ty + 1, bx + Math.round(bw * left), ty + 3, Holo.argb(al, 0xC9CBD2));
            ty += PAD;
        }
        for (Component c : enchants(s, m)) {
            // lines like the Bedrock card: light gray text
            ty += 1;
            g.text(f, c, x + (w - f.width(c)) / 2, ty, Holo.argb(al, 0xC9CBD2), true);
            ty += LINE - 1;
        }
    }
}
