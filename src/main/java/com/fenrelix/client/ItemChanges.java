/*
 * Turns per-tick inventory snapshots into short-lived HUD lines that list net item gains and
 * losses. Each tick, tick ages and expires the existing lines. It then fingerprints the inventory
 * and the cursor stack with checksum, and only when that value moves or a reset is due does it
 * rebuild per-item totals with count and diff them against the previous snapshot. Each non-zero
 * difference goes to add, which either merges it into a line with the same sign or pushes a new
 * line to the top. The HUD built in module reads the shared LINES list through shown to size and
 * draw it.
 */
package com.fenrelix.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * "Item changes" popup. Watches your inventory every tick and shows what you
 * picked up or lost, each as its own line that fades on its own a few seconds later. Drawn as a HUD
 * module. Reads only your own inventory.
 */
final class ItemChanges {

    /**
     * Identifies an item kind for counting: a single-count copy of a stack, kept for drawing its
     * icon and name, plus its displayed name. Equality and hash use only the Item and that name,
     * so a renamed stack gets its own line while stacks that differ in anything else merge.
     */
    private record Key(ItemStack proto, String name) {
        static Key of(ItemStack s) {
            return new Key(s.copyWithCount(1), s.getHoverName().getString());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && proto.getItem() == k.proto.getItem() && name.equals(k.name);
        }

        @Override
        public int hashCode() {
            return proto.getItem().hashCode() * 31 + name.hashCode();
        }
    }

    private static final class Entry {
        final Key key;
        int n;       // net change: +gain / -loss
        int left;    // ticks to live (decays to 0, then gone)
        int age;     // ticks since created - drives the fade in

        Entry(Key key, int n, int left) {
            this.key = key;
            this.n = n;
            this.left = left;
        }
    }

    static final int FADE_IN = 4;
    static final int FADE = 10; // ticks of fade-out at the end
    private static final int GAIN = 0x5BE37D;
    private static final int LOSS = 0xFF5C5C;

    /** This module's entry. */
    static Modules.Module mod;

    /**
     * Last per-Key totals; null until a snapshot is taken, and cleared on join, on leave, or
     * whenever the player or world is missing.
     */
    private static Map<Key, Integer> snap = null;
    private static final List<Entry> LINES = new ArrayList<>();
    private static long checksum;
    /**
     * Ticks left during which every tick is treated as a reset; set to 20 on join.
     */
    private static int quiet;
    private static net.minecraft.world.entity.player.Player lastPlayer;
    private static net.minecraft.world.level.Level lastLevel;
    private static net.minecraft.world.level.GameType lastMode;

    private ItemChanges() {
    }

    /** Builds the module entry with its options and HUD drawing. */
    static Modules.Module module() {
        mod = new Modules.Module("itemchanges", "Item Changes",
                "Shows the items you pick up or lose", true)
                .choice("Show", 1, "ICON", "NAME", "BOTH")
                .choice("Duration", 1, "2s", "4s", "6s", "10s")
                .choice("Max Lines", 2, "3", "5", "8", "12")
                .choice("Background", 0, "BLANK", "GLASS")
                .flag("ignore containers", true, "Ignore moving items in and out of chests")
                .flag("creative", false, "Also count in creative")
                .sizeOpt().pos(0, 50).isNew().icon(net.minecraft.world.item.Items.HOPPER);
        // Size and draw both go through shown, so the box collapses to zero with nothing to show.
        // Width is the widest line plus 8, and height is line count times line height plus 6, e.g.
        // three lines with BOTH give 3*17+6 = 57.
        mod.hud = new Modules.Hud() {
            @Override
            public int[] size(Minecraft mc, net.minecraft.client.gui.Font f, Modules.Module m) {
                if (!m.active()) {
                    return new int[]{0, 0};
                }
                List<Entry> l = shown();
                if (l.isEmpty()) {
                    return new int[]{0, 0};
                }
                int w = 0;
                for (Entry e : l) {
                    w = Math.max(w, ItemChanges.width(f, e, m));
                }
                return new int[]{w + 8, l.size() * ItemChanges.line(m) + 6};
            }

            @Override
            public void draw(GuiGraphicsExtractor g, Minecraft mc, net.minecraft.client.gui.Font f,
                    Modules.Module m) {
                if (!m.active()) {
                    return;
                }
                List<Entry> l = shown();
                if (l.isEmpty()) {
                    return;
                }
                int[] sz = size(mc, f, m);
                // The glass backdrop appears only when Background is GLASS and m.o.bg is positive,
                // and its opacity rises to 0.85 once m.o.bg reaches 40. Without glass, text gets a
                // shadow instead.
                boolean glass = m.choice("Background") == 1 && m.o.bg > 0;
                if (glass) {
                    Holo.glass(g, 0, 0, sz[0], sz[1], 0.85f * Math.min(1f, m.o.bg / 40f));
                }
                float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
                int y = 3;
                for (Entry e : l) {
                    // Alpha is the smaller of the fade-out ramp over the last FADE ticks and the
                    // fade-in ramp over the first FADE_IN ticks, smoothed by the partial tick. For
                    // example, age 0 with pt 0.5 gives 0.125, and left 5 with pt 0 gives 0.5.
                    float a = Modules.layoutMode
                            ? 1f
                            : Math.min(1f, Math.min((e.left - pt) / FADE, (e.age + pt) / FADE_IN));
                    if (a > 0.02f) {
                        drawLine(g, f, m, e, 4, y, a, !glass);
                    }
                    // y advances even for skipped near-invisible lines, so the other lines keep
                    // their slots.
                    y += ItemChanges.line(m);
                }
            }
        };
        return mod;
    }

    static void init() {
        // Joining drops the snapshot and lines and sets 20 quiet ticks, so whatever fills the
        // inventory in those ticks is absorbed into the snapshot rather than shown.
        ClientPlayConnectionEvents.JOIN.register((h, s, mc) -> {
            snap = null;
            quiet = 20;
            LINES.clear();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> {
            snap = null;
            LINES.clear();
            lastPlayer = null;
            lastLevel = null;
        });
    }

    private static int show() {
        return mod.choice("Show");
    }

    /**
     * 10 px for name-only lines, 17 px whenever an item icon is drawn.
     */
    private static int line(Modules.Module m) {
        return m.choice("Show") == 1 ? 10 : 17;
    }

    private static int duration() {
        return new int[]{40, 80, 120, 200}[Math.max(0, Math.min(3, mod.choice("Duration")))];
    }

    private static int maxLines() {
        return new int[]{3, 5, 8, 12}[Math.max(0, Math.min(3, mod.choice("Max Lines")))];
    }

    /** Lines to draw: real ones normally, demo ones while the layout editor is open. */
    private static List<Entry> shown() {
        // Demo lines appear only while the layout editor is open and no real line exists; age 99
        // makes them fully faded in.
        if (Modules.layoutMode && LINES.isEmpty()) {
            List<Entry> l = new ArrayList<>();
            Entry a = new Entry(Key.of(new ItemStack(Items.COBBLESTONE)), 128, 99);
            Entry b = new Entry(Key.of(new ItemStack(Items.DIAMOND)), -3, 99);
            Entry c = new Entry(Key.of(new ItemStack(Items.APPLE)), 15, 99);
            c.age = 99;
            b.age = 99;
            a.age = 99;
            l.add(a);

            l.add(b);
            l.add(c);
            return l;
        }
        return LINES;
    }

    private static String text(Entry e, Modules.Module m) {
        // Positive counts get an explicit plus and negatives already carry their minus, e.g. +128
        // or -3; ICON mode shows the number alone.
        String num = (e.n > 0 ? "+" : "") + e.n;
        return m.choice("Show") == 0 ? num : num + " " + e.key.proto.getHoverName().getString();
    }

    private static int width(net.minecraft.client.gui.Font f, Entry e, Modules.Module m) {
        int w = f.width(text(e, m));
        if (m.choice("Show") != 1) {
            w += 18;
        }
        return w;
    }

    /** One line: signed count (green gain, red loss), then the item icon and/or name. */
    private static void drawLine(GuiGraphicsExtractor g, net.minecraft.client.gui.Font f,
            Modules.Module m, Entry e, int x, int y, float a, boolean shadow) {
        String num = (e.n > 0 ? "+" : "") + e.n;
        int numC = Holo.argb(a, e.n > 0 ? GAIN : LOSS);
        int nameC = numC;
        int ty = y + (line(m) - 8) / 2;
        g.text(f, num, x, ty, numC, shadow);
        int cx = x + f.width(num) + 3;
        // The icon is drawn only once alpha passes 0.5, so it appears and vanishes at the midpoint
        // of each fade.
        if (m.choice("Show") != 1 && a > 0.5f) {
            g.item(e.key.proto, cx, y);
            cx += 18;
        }
        if (m.choice("Show") != 0) {
            g.text(f, e.key.proto.getHoverName().getString(), cx, ty, nameC, shadow);
        }
    }

    static void tick(Minecraft mc) {
        // Walks backwards so that removing an entry does not skip the next one.
        for (int i = LINES.size() - 1; i >= 0; i--) {
            Entry e = LINES.get(i);

            e.age++;
            if (--e.left <= 0) {
                LINES.remove(i);
            }
        }

        var p = mc.player;
        // Runs after aging, so lines keep fading even with no player or world; a missing one also
        // drops the snapshot, forcing a fresh baseline.
        if (p == null || mc.level == null || mc.gameMode == null || mod == null) {
            snap = null;
            return;
        }
        net.minecraft.world.level.GameType mode = mc.gameMode.getPlayerMode();
        // A changed player object, world or game mode forces a reset: the snapshot is retaken but
        // nothing is reported.
        boolean reset = snap == null || p != lastPlayer || mc.level != lastLevel || mode != lastMode;
        lastPlayer = p;
        lastLevel = mc.level;
        lastMode = mode;
        if (quiet > 0) {
            quiet--;
            reset = true;
        }
        long sum = checksum(p);
        if (!reset && sum == checksum) {
            return;
        }
        checksum = sum;
        Map<Key, Integer> now = count(p);
        Map<Key, Integer> old = snap;
        // The snapshot is updated before every early return below, so changes made while the
        // module is off, in creative, inside a container or while dead are absorbed and never
        // shown later.
        snap = now;
        if (reset || !mod.active()) {
            return;
        }
        if (mode == net.minecraft.world.level.GameType.CREATIVE && !mod.flag("creative")) {
            return;
        }
        // The player's own inventory screen runs on inventoryMenu, so only other menus, such as
        // chests, are skipped.
        if (mod.flag("ignore containers") && mc.screen instanceof AbstractContainerScreen
                && p.containerMenu != p.inventoryMenu) {
            return;
        }
        if (p.isDeadOrDying() || mc.screen instanceof DeathScreen) {
            return;
        }
        Map<Key, Integer> diff = new HashMap<>();
        for (Map.Entry<Key, Integer> e : now.entrySet()) {
            // Missing old totals count as 0, and items gone entirely become full losses. For
            // example, old {cobblestone 10} and now {cobblestone 4, dirt 2} give cobblestone -6
            // and dirt +2. Zero differences are dropped, so add never sees 0.
            int d = e.getValue() - old.getOrDefault(e.getKey(), 0);
            if (d != 0) {
                diff.put(e.getKey(), d);
            }
        }
        for (Map.Entry<Key, Integer> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                diff.put(e.getKey(), -e.getValue());
            }
        }
        for (Map.Entry<Key, Integer> e : diff.entrySet()) {
            add(e.getKey(), e.getValue());
        }
    }

    /** Add a change: bump an existing line (and reset its timer) or create a new one. */
    private static void add(Key k, int d) {
        for (int i = 0; i < LINES.size(); i++) {
            Entry e = LINES.get(i);
            // Merges only into a line for the same key with the same sign, so +3 then +2 becomes
            // +5, but +3 then -1 makes a separate -1 line. The merged line moves to the top and
            // restarts its full lifetime.
            if (k.equals(e.key) && (e.n > 0) == (d > 0)) {
                e.n += d;

                LINES.remove(i);
                e.left = duration() + FADE;
                LINES.add(0, e);
                return;
            }
        }
        LINES.add(0, new Entry(k, d, duration() + FADE));
        // Only a new line can exceed the cap; the oldest lines, at the bottom, are dropped.
        while (LINES.size() > maxLines()) {
            LINES.remove(LINES.size() - 1);
        }
    }

    /** Quick fingerprint of the inventory + cursor, one pass, no allocation. */
    private static long checksum(net.minecraft.world.entity.player.Player p) {
        var inv = p.getInventory();
        long h = 1;
        // Slots 0 to 40 are hashed by stack identity and count, so replacing a stack object or
        // changing its size changes the value.
        for (int i = 0; i < 41; i++) {
            ItemStack s = inv.getItem(i);
            h = h * 31 + System.identityHashCode(s);
            h = h * 31 + s.getCount();
        }
        ItemStack c = p.containerMenu.getCarried();
        return h * 31 + System.identityHashCode(c) * 7L + c.getCount();
    }

    private static Map<Key, Integer> count(net.minecraft.world.entity.player.Player p) {
        Map<Key, Integer> m = new HashMap<>();
        var inv = p.getInventory();
        for (int i = 0; i < 41; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) {
                m.merge(Key.of(s), s.getCount(), Integer::sum);
            }
        }
        ItemStack c = p.containerMenu.getCarried();
        if (!c.isEmpty()) {
            // The cursor stack counts as held, so lifting a stack onto the cursor and putting it
            // back produces no gain or loss.
            m.merge(Key.of(c), c.getCount(), Integer::sum);
        }
        return m;
    }
}
