package com.fenrelix.client;

import com.fenrelix.client.mixin.HoveredSlotAccessor;

import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;

/** Liquid-glass inventories: the listed container backgrounds — inventory, chests, shulkers, crafting,
 *  furnaces, dispensers, hoppers — become a flat semi-transparent panel with ghost slots; items and
 *  everything else render on top, unchanged.
 *
 *  Mechanism: the background texture blit is intercepted and replaced by one panel + tinted slot
 *  recesses; repeated blits within the same frame are dropped. The slot hover highlight becomes a
 *  rounded tint. Creative and custom-titled (modded) UIs are left alone. */
public final class GlassInv {
    private GlassInv() {}

    /** screen backgrounds we rebuild. */
    private static final Set<String> BG = Set.of(
            "inventory", "generic_54", "crafting_table", "furnace", "blast_furnace",
            "smoker", "shulker_box", "dispenser", "hopper");

    private static final int SLOT_TINT = 0x38000000, SLOT_RIM = 0x2EFFFFFF;
    private static final int NEUTRAL = 0x20101010, HOVER = 0x24FFFFFF;
    /** set when a screen render starts, so the next background blit paints the panel. */
    public static boolean pending;
    public static boolean labels;

    public static boolean on() {
        // Modded inventories with their own look are left untouched — detected once per title.
        return Theme.liquid() && Minecraft.getInstance().screen instanceof AbstractContainerScreen<?> s
                && !(s instanceof CreativeModeInventoryScreen) && !custom(s);
    }

    /** Custom-GUI signal from the screen's TITLE: a non-default font anywhere in it, or any private-use
     *  or surrogate character. Cached per title Component reference. */
    private static Component lastTitle; private static boolean lastCustom;

    private static boolean custom(AbstractContainerScreen<?> s) {
        Component t = s.getTitle();
        // Compares references, not content: a new but equal title Component is scanned again, and
        // only the last title is cached.
        if (t == lastTitle) return lastCustom;
        boolean[] c = {false};
        // visit every styled piece of the title, siblings included
        t.visit((style, str) -> {
            // Any font other than the default one marks the screen as custom.
            if (style.getFont() != null && !style.getFont().equals(Style.EMPTY.getFont()))
                c[0] = true;                     // any non-default font = custom
            // private-use code points or surrogate halves also mark a custom GUI
            if (!c[0]) for (int i = 0; i < str.length(); i++) {
                char h = str.charAt(i);
                // U+E000 to U+F8FF is the BMP private-use range. Any surrogate, and so any
                // character outside the BMP, also counts.
                if (h >= 0xE000 && h <= 0xF8FF || Character.isSurrogate(h)) { c[0] = true; break; }
            }
            // Returning an empty Optional keeps visiting. A present value would stop the walk
            // early.
            return Optional.empty();                       // keep visiting the remaining pieces
        }, Style.EMPTY);
        lastTitle = t; lastCustom = c[0];
        return c[0];
    }

    /** Intercepts the screen's own container-texture blits.
     *  @return false when glass is off or the texture isn't one we rebuild (vanilla paints it); true when
     *  the blit is handled here (panel painted, or a repeat within the same frame dropped). */
    public static boolean texture(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h) {
        // Only vanilla-namespace textures are intercepted, and only while on() holds.
        if (!id.getNamespace().equals("minecraft") || !on()) return false;
        String p = id.getPath();
        // recipe book: inline panel, handled
        if (p.equals("textures/gui/recipe_book.png")) { Glass.panel(g, x + 2, y, w - 4, h); return true; }
        if (!p.startsWith("textures/gui/container/") || !p.endsWith(".png")) return false;
        // Example: "textures/gui/container/generic_54.png" gives "generic_54".
        String name = p.substring("textures/gui/container/".length(), p.length() - 4);
        if (!BG.contains(name)) return false;     // other screens: leave vanilla
        // the first background blit after a gap > 3ms (or after a render start) paints the panel
        long now = System.nanoTime();
        // lastBlit is refreshed on every intercepted blit, so a run of blits with gaps under 3 ms
        // (3,000,000 ns) counts as one frame.
        boolean fresh = pending || now - lastBlit > 3_000_000;
        lastBlit = now;
        // Repeats still return true so vanilla does not paint its texture over the panel.
        if (!fresh) return true;
        pending = false;
        // on() above holds only when the current screen is an AbstractContainerScreen.
        AbstractContainerScreen<?> s = (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
        HoveredSlotAccessor a = (HoveredSlotAccessor) s;
        int lx = a.noway$leftPos(), ty = a.noway$topPos();
        int pw = a.noway$imageWidth(), ph = a.noway$imageHeight();
        Glass.panel(g, lx, ty, pw, ph);
        Glass.tint(g, lx, ty, pw, ph, 8, NEUTRAL);
        // The inventory screen's player-model area gets its own 51x72 recess.
        if (s instanceof InventoryScreen) slot(g, lx + 26, ty + 8, 51, 72, 5);  // the player
        for (Slot sl : s.getMenu().slots) {
            // Inactive slots get no recess.
            if (!sl.isActive()) continue;
            // result slots (ResultSlot or any class named "...Result...") get the larger cell
            boolean result = sl instanceof ResultSlot || sl.getClass().getSimpleName().contains("Result");
            // The 26x26 result cell starts 5 px up and left, so it centres on the 16 px item, the
            // same as the 18x18 cell starting 1 px out.
            if (result) slot(g, lx + sl.x - 5, ty + sl.y - 5, 26, 26, 4);
            else slot(g, lx + sl.x - 1, ty + sl.y - 1, 18, 18, 3);
        }
        return true;
    }

    /** Slot hover affordance: the highlight sprite becomes one rounded tint. */
    public static boolean sprite(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h) {
        if (!id.getNamespace().equals("minecraft") || !on()) return false;

        String p = id.getPath();
        // The back highlight becomes a tint inset 4 px on every side.
        if (p.equals("container/slot_highlight_back")) { Glass.tint(g, x + 4, y + 4, w - 8, h - 8, 3, HOVER); return true; }
        // The front highlight is swallowed. Any other sprite returns false and draws normally.
        return p.equals("container/slot_highlight_front");                    // front: skip entirely
    }

    /** The component's slot — dark recess + faint lit top rim. */
    private static void slot(GuiGraphicsExtractor g, int x, int y, int w, int h, float r) {
        Glass.tint(g, x, y, w, h, r, SLOT_TINT);
        // The rim runs between the rounded corners. r is truncated to whole pixels.
        g.fill(x + (int) r, y, x + w - (int) r, y + 1, SLOT_RIM);             // lit top rim (r stays < w/2 at these sizes)
    }

    /**
     * nanoTime of the last intercepted background blit. It starts at 0, so the first blit is
     * always fresh.
     */
    private static long lastBlit;

    /** Text recolor: vanilla's container label gray (#404040) becomes white while glass is on. */
    public static int label(int color) { return color == 0xFF404040 && on() ? 0xFFFFFFFF : color; }
}
