/*
 * Three Modules.Module factories (durability, potion timer, coords copy), plus a tick checker and
 * the durability HUD. tick compares equipped items and active effects against each module's
 * threshold. The WARNED and POTION_FIRED sets make each alert fire once per crossing; entries are
 * cleared when the condition ends, and both sets are emptied when there is no player. copyCoords
 * writes the block position to the clipboard, then either sends it to chat or shows a local
 * message.
 */
package com.fenrelix.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Три простых предупреждения: прочность, конец эффекта, копия координат.
 *  Без авто-действий — только звук и сообщение. */
public final class Alerts {
    private Alerts() {}

    // ——— общий голос: чат + пинг ———
    static void say(Minecraft mc, String t) {
        mc.gui.getChat().addClientSystemMessage(Component.literal("[No Way] " + t));
    }

    static void ping(Minecraft mc, float pitch) {
        // A UI sound, not positional, so it plays at full volume wherever the player stands.
        mc.getSoundManager().play(SimpleSoundInstance
                .forUI(SoundEvents.NOTE_BLOCK_PLING, pitch));
    }

    // ——— 1. Durability alert: броня и инструмент под X % — блинк + один сигнал ———
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};
    /**
     * Slots already alerted, which stops the alert repeating every tick.
     */
    private static final Set<EquipmentSlot> WARNED = new HashSet<>();

    private static int percent(ItemStack st) {
        // Integer percent of durability left; items without max damage count as 100. Example: 1561
        // max with 1500 damage gives 6100/1561 = 3.
        return st.getMaxDamage() <= 0 ? 100 : (st.getMaxDamage() - st.getDamageValue()) * 100 / st.getMaxDamage();
    }

    private static List<ItemStack> low(Minecraft mc, Modules.Module m) {
        List<ItemStack> l = new ArrayList<>();
        if (mc.player == null) return l;
        for (EquipmentSlot s : SLOTS) {
            ItemStack st = mc.player.getItemBySlot(s);
            // The threshold is strict, so with the default 10 an item at exactly 10 % is not low.
            if (!st.isEmpty() && st.isDamageableItem() && percent(st) < m.o.val) l.add(st);
        }
        return l;
    }

    public static Modules.Module durability() {
        Modules.Module m = new Modules.Module("duraalert", "Durability Alert",
                "Armor or tool under X %: the item blinks in a box and a sound plays once", true)
                .val("Warn below", 10, 1, 50, "%")
                .flag("sound", true)
                .pos(50, 72);
        m.hud = new Modules.Hud() {
            @Override
            public int[] size(Minecraft mc, Font f, Modules.Module mm) {
                // The layout editor always reserves room for two items. Each item is 22 px wide
                // plus 4, so two items give 48×32.
                int n = Modules.layoutMode ? 2 : low(mc, mm).size();
                return n == 0 ? new int[]{0, 0} : new int[]{n * 22 + 4, 32};
            }

            @Override
            public void draw(GuiGraphicsExtractor g, Minecraft mc, Font f, Modules.Module mm) {
                List<ItemStack> l = low(mc, mm);
                if (Modules.layoutMode && l.isEmpty()) // превью в редакторе: два предмета
                    l = List.of(
                            new ItemStack(Items.DIAMOND_PICKAXE),
                            new ItemStack(Items.DIAMOND_CHESTPLATE));
                int[] s = size(mc, f, mm);
                // The blink phase flips every 350 ms and stays off while a MenuScreen is open.
                boolean blink = System.currentTimeMillis() / 350 % 2 == 0 && !(mc.screen instanceof MenuScreen);
                if (mm.o.bg > 0) Modules.hudBox(g, 0, 0, s[0], s[1], mm);
                int x = 2;
                for (ItemStack st : l) {
                    if (blink) g.outline(x, 1, 20, 30, 0xFFFF4040);
                    g.item(st, x + 2, 3);
                    // в превью предмет без прочности показывает 7 %
                    String t = (Modules.layoutMode && !st.isDamageableItem() ? 7 : percent(st)) + "%";
                    g.text(f, t, x + 10 - f.width(t) / 2, 21, blink ? 0xFFFF6060 : 0xFFFFB0B0, mm.o.shadow);
                    x += 22;
                }
            }
        };
        return m;
    }

    // ——— 2. Potion timer alert: сигнал за N секунд до конца эффекта ———
    private static final Set<String> POTION_FIRED = new HashSet<>();

    public static Modules.Module potion() {
        return new Modules.Module("potionalert", "Potion Timer Alert",
                "A sound and a chat line when an effect runs out in X seconds", true)
                .val("Seconds before", 10, 3, 60, " s").flag("sound", true);
    }

    // ——— 3. Coords copy: клавиша → (x y z) в буфер, опционально сразу в чат ———
    public static Modules.Module coords() {
        return new Modules.Module("coordscopy", "Coords Copy",
                "The key copies your position (x y z) to the clipboard; option: also sends it into the chat", true)
                .flag("chat", false);
    }

    public static void copyCoords(Minecraft mc) {
        if (mc.player == null) return;
        String s = mc.player.getBlockX() + " " + mc.player.getBlockY() + " " + mc.player.getBlockZ();
        mc.keyboardHandler.setClipboard(s);
        // clipboard всегда; в чат — если взведён флаг chat модуля coordscopy, иначе только своё сообщение
        if (Modules.byId("coordscopy").flag("chat") && mc.player.connection != null) mc.player.connection.sendChat(s);
        else Messages.say(mc, "coords", java.util.Map.of("coords", s));
    }

    /** раз в тик: сигнал при первом пересечении порога, без спама каждый тик */
    public static void tick(Minecraft mc) {
        // With no player, both sets are emptied, so alerts fire again after rejoining.
        if (mc.player == null) {
            WARNED.clear();
            POTION_FIRED.clear();
            return;
        }
        Modules.Module d = Modules.byId("duraalert");
        if (d.active()) {
            for (EquipmentSlot s : SLOTS) {
                ItemStack st = mc.player.getItemBySlot(s);
                boolean lowNow = !st.isEmpty() && st.isDamageableItem() && percent(st) < d.o.val;
                // WARNED.add returns false for a slot already warned, so only the first low tick
                // alerts; recovery removes the slot to re-arm it.
                if (lowNow && WARNED.add(s)) {
                    if (d.flag("sound")) ping(mc, 0.6f);
                    Messages.say(mc, "durability", Map.of("item", st.getHoverName().getString(), "percent", String.valueOf(percent(st))));
                } else if (!lowNow) WARNED.remove(s);
            }
        }
        Modules.Module p = Modules.byId("potionalert");
        if (p.active()) {
            // Seconds are converted to ticks: 10 s gives 200.
            int at = p.o.val * 20;
            Set<String> seen = new HashSet<>();
            for (MobEffectInstance e : mc.player.getActiveEffects()) {
                String id = e.getEffect().value().getDisplayName().getString();
                seen.add(id);
                if (e.isInfiniteDuration()) continue;
                // Fires only within a 25-tick window, 176 to 200 ticks for 10 s, so an effect
                // first seen below that never alerts. It is re-armed only once the duration rises
                // above at+40, which is 240 ticks.
                if (e.getDuration() <= at && e.getDuration() > at - 25 && POTION_FIRED.add(id)) {
                    if (p.flag("sound")) ping(mc, 1.2f);
                    Messages.say(mc, "potion", Map.of("effect", id, "seconds", String.valueOf(p.o.val)));
                } else if (e.getDuration() > at + 40) POTION_FIRED.remove(id); // эффект продлён — снова взвести
            }
            // Effects that have ended are dropped, so applying one again later can alert again.
            POTION_FIRED.retainAll(seen);
        }
    }
}
