package com.fenrelix.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.fenrelix.client.mixin.HoveredSlotAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

import org.lwjgl.glfw.GLFW;

/** Container peek. Hover a container item in an inventory to see its contents
 *  beside the cursor; hold Ctrl to lock the panel in place. While locked, hover
 *  a contained item for its tooltip and scroll to see more rows. */
public final class ShulkerPeek {
    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private ShulkerPeek() {}

    private static final int CELL = 18;
    private static final int PAD = 4;
    private static final int HEAD = 13;

    private static ItemStack shown = ItemStack.EMPTY; // container item being peeked
    private static ItemStack locked = ItemStack.EMPTY;
    private static int lx, ly, row;    // locked panel top-left + first visible row
    private static boolean overPanel;

    static boolean on() {
        Modules.Module m = Modules.find("shulker");
        return m != null && m.active();
    }

    private static int visRows() {
        Modules.Module m = Modules.find("shulker");
        // Visible rows come from the module's option, capped at 6. A missing module or a
        // non-positive option falls back to 3.
        return m != null && m.o.val > 0 ? Math.min(6, m.o.val) : 3;
    }

    /** Non-empty stacks of the item's container contents, or null if there are none. */
    static List<ItemStack> contents(ItemStack st) {
        if (st == null || st.isEmpty()) return null;
        var c = st.get(DataComponents.CONTAINER);
        // Checking against the shared EMPTY value skips streaming an empty container.
        if (c == null || c == ItemContainerContents.EMPTY) return null;
        List<ItemStack> all = new ArrayList<>();
        c.allItemsCopyStream().filter(s -> !s.isEmpty()).forEach(all::add);
        // Returns null rather than an empty list, so callers only need one test for "nothing to
        // show".
        return all.isEmpty() ? null : all;
    }

    /** Dev override: -1 = live input, else a fake cursor slot index. */
    static int devSlot = -1;
    /** Dev cell override: a grid cell index (row*9+col) whose tooltip is hovered
     *  in the locked panel (-1 = no hover). */
    static int devCell = -1;

    private static ItemStack hovered(AbstractContainerScreen<?> screen) {
        if (devSlot >= 0) {
            NonNullList<Slot> sl = screen.getMenu().slots;
            return devSlot < sl.size() ? sl.get(devSlot).getItem() : ItemStack.EMPTY;
        }
        Slot slot = ((HoveredSlotAccessor) screen).noway$hovered();
        return slot != null && slot.hasItem() ? slot.getItem() : ItemStack.EMPTY;
    }

    /** Hide vanilla's tooltip whenever the peek panel owns the spot
     *  (locked or hovering a container). */
    public static boolean hideVanillaTip(AbstractContainerScreen<?> screen) {
        if (!on()) return false;
        // While locked the panel owns the spot even if the cursor has moved off any container.
        return !locked.isEmpty() || contents(hovered(screen)) != null;
    }

    /** Mouse wheel while a panel is shown. True = consumed. */
    public static boolean scroll(double dy) {
        // A zero delta is not consumed, so the wheel event passes on to the screen.
        if (!on() || shown.isEmpty() || dy == 0) return false;
        List<ItemStack> all = contents(shown);
        if (all == null) return false;
        // This is the highest first-row index. For example, 40 items make (40+8)/9 = 5 rows, and
        // with 3 visible the row can go from 0 to 2. If everything fits, it stays 0.
        int rows = Math.max(0, (all.size() + 8) / 9 - visRows());
        int dir = dy < 0 ? 1 : -1; // wheel up reveals earlier items
        row = Math.max(0, Math.min(rows, row + dir));
        return true;
    }

    private static boolean ctrl(Minecraft mc) {
        if (devSlot >= 0) return devCtrl;
        Window w = mc.getWindow();
        return InputConstants.isKeyDown(w, GLFW.GLFW_KEY_LEFT_CONTROL) || InputConstants.isKeyDown(w, GLFW.GLFW_KEY_RIGHT_CONTROL); // left / right Ctrl
    }

    /** Screen-end overlay: panel + any interactive item tooltip on top. */
    static void draw(GuiGraphicsExtractor g, Minecraft mc, AbstractContainerScreen<?> screen, int mx, int my) {
        // Clearing both stacks when the module is off keeps a stale lock from reappearing when it
        // is switched back on.
        if (!on()) { shown = locked = ItemStack.EMPTY; return; }
        boolean ctrl = ctrl(mc);
        ItemStack hov = hovered(screen);
        if (devSlot >= 0) {
            Slot sl = screen.getMenu().slots.get(devSlot);
            mx = ((HoveredSlotAccessor) screen).noway$leftPos() + sl.x + 8;
            my = ((HoveredSlotAccessor) screen).noway$topPos() + sl.y + 8;
        }

        // Letting go of Ctrl drops the lock on the very next frame.
        if (!ctrl) locked = ItemStack.EMPTY; // release the lock

        ItemStack st;
        if (!locked.isEmpty()) st = locked;
        else {
            if (contents(hov) == null) { shown = ItemStack.EMPTY; row = 0; return; }
            st = hov;
        }
        // Scrolling starts at the top whenever a different stack (item or components) is peeked.
        if (!ItemStack.isSameItemSameComponents(st, shown)) row = 0;
        shown = st;
        List<ItemStack> all = contents(st);
        // Guards a locked copy whose contents read as empty.
        if (all == null) { shown = locked = ItemStack.EMPTY; return; }

        // This rounds up to whole rows of 9, so 10 items give (10+8)/9 = 2 rows.
        int rowsAll = (all.size() + 8) / 9;
        int vis = Math.min(rowsAll, visRows());
        // Keeps the window inside the grid, for example after the option lowers the visible row
        // count.
        row = Math.max(0, Math.min(row, rowsAll - vis));
        int cols = rowsAll == 1 ? all.size() : 9; // short stacks read as one line

        Font font = PlainFont.get();
        String title = st.getHoverName().getString();
        boolean bar = rowsAll > vis;
        int gridW = cols * CELL + (bar ? 5 : 0);
        // The panel is as wide as the grid or the title, whichever is larger. The title's share is
        // capped at 170 px and cut to fit when drawn.
        int pw = Math.max(gridW, Math.min(170, font.width(title))) + PAD * 2;
        int ph = HEAD + vis * CELL + PAD + 2;

        int x, y;
        if (!locked.isEmpty()) { x = lx; y = ly; }
        else {
            x = mx + 10; y = my - ph / 2;
            // If the panel would run past the right edge, it flips to the cursor's left. The
            // clamps then keep it at least 2 px inside the screen.
            if (x + pw > g.guiWidth() - 2) x = mx - 10 - pw;
            x = Math.max(2, x);
            y = Math.max(2, Math.min(y, g.guiHeight() - ph - 2));
            // The lock copies the stack and keeps this floating position, so the panel stays put
            // while the cursor moves into it.
            if (ctrl) { locked = st.copy(); lx = x; ly = y; } // lock where floating
        }
        // dev cell hover: place the cursor on the named cell so its tooltip opens
        if (devSlot >= 0 && devCell >= 0 && !locked.isEmpty()) {
            mx = x + PAD + (devCell % 9) * CELL + 8;
            // Maps the cell index to screen coordinates, taking the scroll row into account.
            my = y + HEAD + (devCell / 9 - row) * CELL + 8;
        }

        // panel + title
        g.nextStratum();
        GlassKit.tip(g, x, y, pw, ph);
        g.text(font, Component.literal(font.plainSubstrByWidth(title, pw - PAD * 2)),
                x + PAD, y + 3, 0xFFF5F5F7, false);
        int gx = x + PAD, gy = y + HEAD;
        g.fill(gx, gy - 2, gx + pw - PAD * 2, gy - 1, 0x33FFFFFF);

        // slot cells + hover tints (same stratum as the panel)
        ItemStack tip = ItemStack.EMPTY;
        for (int r = 0; r < vis; r++) {
            for (int c = 0; c < cols; c++) {
                int i = (row + r) * 9 + c;
                int ix = gx + c * CELL + 1, iy = gy + r * CELL + 1;
                // A cell counts as hovered only while locked and only if it holds an item. Its hit
                // box is the full 18 px cell.
                boolean h = !locked.isEmpty()
                        && i < all.size() && mx >= ix - 1 && mx < ix + 17 && my >= iy - 1 && my < iy + 17;
                g.fill(ix, iy, ix + 16, iy + 16, h ? 0x44FFFFFF : 0x1AFFFFFF);
                if (h) tip = all.get(i);
            }
        }
        if (bar) { // scroll thumb
            int tx = gx + cols * CELL + 2, th = vis * CELL - 2;
            // The thumb height is proportional to the visible share, with a minimum of 6. For
            // example, with 3 of 6 rows visible, th = 52 and the thumb is 26 px.
            int bh = Math.max(6, th * vis / rowsAll);
            // Math.max(1, ...) keeps the divisor non-zero. The thumb reaches the track's bottom
            // when row equals rowsAll - vis.
            int by = gy + 1 + (th - bh) * row / Math.max(1, rowsAll - vis);
            g.fill(tx, gy + 1, tx + 2, gy + 1 + th, 0x22FFFFFF);
            g.fill(tx, by, tx + 2, by + bh, 0xCCE6E6EA);
        }

        // item sprites + decorations on top of the tints (next stratum)
        g.nextStratum();
        for (int r = 0; r < vis; r++) {
            for (int c = 0; c < cols; c++) {
                int i = (row + r) * 9 + c;
                if (i < all.size()) {
                    int ix = gx + c * CELL + 1, iy = gy + r * CELL + 1;
                    g.item(all.get(i), ix, iy);
                    g.itemDecorations(font, all.get(i), ix, iy); // counts/durability stay visible
                }
            }
        }

        overPanel = !locked.isEmpty() && mx >= x && mx < x + pw && my >= y && my < y + ph;
        // the hovered item's tooltip (only while locked)
        if (!tip.isEmpty()) cellTip(g, mc, tip, mx, my);
    }

    /** Glass tooltip for a hovered cell. */
    private static void cellTip(GuiGraphicsExtractor g, Minecraft mc, ItemStack st, int mx, int my) {
        List<Component> lines = Screen.getTooltipFromItem(mc, st);
        // With no lines there is nothing to draw, and no empty panel is shown.
        if (lines.isEmpty()) return;
        Font font = mc.font;
        int w = 0;
        for (Component l : lines) w = Math.max(w, font.width(l));
        // Each line is 10 px tall, plus 6 px of padding. For example, 3 lines make a 36 px tall
        // tooltip.
        int tw = w + PAD * 2, th = lines.size() * 10 + 6;
        int tx = mx + 12, ty = my - 12;
        if (tx + tw > g.guiWidth() - 2) tx = mx - 12 - tw;
        tx = Math.max(2, tx);
        ty = Math.max(2, Math.min(ty, g.guiHeight() - th - 2));
        g.nextStratum(); // tooltip on top of the panel underneath
        GlassKit.tip(g, tx, ty, tw, th);
        for (int i = 0; i < lines.size(); i++)
            g.text(font, lines.get(i), tx + PAD, ty + 4 + i * 10, 0xFFF5F5F7, false);
    }

    static boolean dev(String c) {
        // The prefix is tested before trimming, so a command with leading spaces is not matched.
        if (!c.startsWith("shulkerpeek")) return false;
        String[] a = c.trim().split("\\s+");
        // No slot argument, or "off", resets every dev override and drops any lock.
        if (a.length < 2 || a[1].equals("off")) { devSlot = -1; devCell = -1; devCtrl = false; locked = ItemStack.EMPTY; return true; }
        devSlot = Integer.parseInt(a[1]);
        devCtrl = a.length > 2 && a[2].equals("ctrl");
        devCell = a.length > 3 ? Integer.parseInt(a[3]) : -1;
        // An optional fifth argument sets the scroll row directly. draw() clamps it to the grid.
        if (a.length > 4) row = Integer.parseInt(a[4]);
        return true;
    }

    static boolean devCtrl;
}
