/*
 * Adds a SORT ITEM button to chest, shulker box and hopper screens and fills the container with
 * one chosen item by issuing pickup clicks. Pressing the button starts at once with the item on
 * the cursor, or else enters picking mode, where `slotClicked` takes the next clicked item. While
 * running, `tick` calls `step` up to the configured number of times per tick, and each step sends
 * at most one click. `step` stops itself once the container is sorted or something blocks it. All
 * state is static and is shared by the screen hooks, `slotClicked` and `tick`.
 */
package com.fenrelix.client;

import com.fenrelix.client.mixin.HoveredSlotAccessor;
import com.fenrelix.client.mixin.ScreenInvoker;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * SORT ITEM button next to chests, shulker boxes and hoppers: press it, click
 * an item (or press it while holding one), and the container fills with it -
 * one in every free slot, the rest as stacks from the front.
 */
public final class SortItem {
    private SortItem() {}

    private static final String LABEL = "SORT ITEM";
    private static Button btn;
    /**
     * `picking` means the next slot click chooses the item; `running` means steps are issued each
     * tick.
     */
    private static boolean picking, running;
    private static ItemStack item = ItemStack.EMPTY;
    /**
     * `clicks` counts steps since `start` for the 3000 cap; `noteTicks` counts down how long a
     * status note stays on the button.
     */
    private static int clicks, noteTicks;

    static Button devButton() { return btn; }

    /**
     * `tick` reads "Clicks per tick" back through `Modules.byId` and clamps it to 1..10 again.
     */
    public static Modules.Module module() {
        return new Modules.Module("sortitem", "Sort Item",
                "SORT ITEM button next to chests: press it, click an item, and the chest fills with it - 1 in every slot, the rest as stacks from the front",
                true)
                .val("Clicks per tick", 3, 1, 10, "");
    }

    private static boolean fits(AbstractContainerMenu m) {
        return m instanceof ChestMenu || m instanceof ShulkerBoxMenu
                || m instanceof HopperMenu;
    }

    public static void hook() {
        ScreenEvents.AFTER_INIT.register((mc, s, w, h) -> {
            if (!(s instanceof AbstractContainerScreen<?> cs) || !fits(cs.getMenu())
                    || !Modules.byId("sortitem").active()) return;
            // The static state outlives screens, so each new container screen starts clean.
            picking = false; running = false; noteTicks = 0;
            HoveredSlotAccessor pos = (HoveredSlotAccessor) cs;
            int bx = pos.noway$leftPos() + pos.noway$imageWidth() + 4;
            // Example: leftPos 100 and imageWidth 176 give bx 280; on a 360-wide screen 280+90 >
            // 358, so the button moves to max(2, 100-94) = 6.
            if (bx + 90 > w - 2) bx = Math.max(2, pos.noway$leftPos() - 94); // no room on the right
            btn = Button.builder(Component.literal(LABEL), b -> press(cs))
                    .bounds(bx, pos.noway$topPos(), 90, 20).build();
            ((ScreenInvoker) cs).noway$addWidget(btn);
            ScreenEvents.afterExtract(s).register((sc, g, mx, my, dt) -> {
                if (!picking) return;
                Slot hs = pos.noway$hovered();
                if (hs != null && hs.hasItem()) {
                    // The 18x18 box starts one pixel up and left of the slot, framing its 16px
                    // item.
                    g.outline(pos.noway$leftPos() + hs.x - 1, pos.noway$topPos() + hs.y - 1,
                            18, 18, Theme.accentArgb());
                }
            });
            // Clearing `btn` makes `label` skip updates once the screen is gone.
            ScreenEvents.remove(s).register(sc -> { picking = false; running = false; btn = null; });
        });
    }

    private static void label(String t) { if (btn != null) btn.setMessage(Component.literal(t)); }

    private static void note(String t) { label(t); noteTicks = 70; }

    /**
     * Each press moves one state forward: running stops, picking cancels, a held item starts, and
     * otherwise picking begins.
     */
    private static void press(AbstractContainerScreen<?> cs) {
        if (running) { stop("stopped"); return; }
        if (picking) { picking = false; label(LABEL); return; }
        ItemStack carried = cs.getMenu().getCarried();
        if (!carried.isEmpty()) { start(carried); return; }
        picking = true; label("CLICK AN ITEM");
    }

    /** @return true when the click was consumed as an item pick. */
    public static boolean slotClicked(Slot slot) {
        if (!picking) return false;
        if (slot == null || !slot.hasItem()) return true; // eat the click, keep waiting
        picking = false;
        start(slot.getItem());
        return true;
    }

    private static void start(ItemStack st) {
        // The template keeps count 1 because `same` compares only item and components, not count.
        item = st.copyWithCount(1);
        running = true; clicks = 0; label("STOP");
    }

    private static void stop(String why) { running = false; picking = false; note(why); }

    private static boolean same(ItemStack st) {
        return !st.isEmpty() && ItemStack.isSameItemSameComponents(st, item);
    }

    /** Runs up to "Clicks per tick" steps each tick while sorting. */
    public static void tick(Minecraft mc) {
        if (!running) {
            // The note shows for 70 ticks, then the plain label returns.
            if (noteTicks > 0 && --noteTicks == 0) label(LABEL);
            return;
        }
        if (!(mc.screen instanceof AbstractContainerScreen<?> cs) || !fits(cs.getMenu())
                || mc.player == null || mc.gameMode == null) {
            running = false; return; // container gone
        }
        int per = Math.max(1, Math.min(10, Modules.byId("sortitem").o.val));
        // The loop ends early when a step calls `stop`.
        for (int k = 0; k < per && running; k++) step(mc, cs.getMenu());
    }

    private static void step(Minecraft mc, AbstractContainerMenu menu) {
        // Both lists are rebuilt every step because each click changes slot contents.
        List<Slot> box = new ArrayList<>();   // container slots holding our item or nothing
        List<Slot> inv = new ArrayList<>();   // unlocked player inventory slots
        for (Slot s : menu.slots) {
            if (s.container instanceof Inventory) {
                if (!LockSlots.isLocked(s)) inv.add(s);
            } else if (!s.hasItem() || same(s.getItem())) {
                box.add(s);
            }
        }
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty() && !same(carried)) { stop("put the item in your hand away"); return; }
        if (box.isEmpty()) { stop("no free slot for it"); return; }
        // Caps the clicks of one run so a step that never reaches `finish` still ends.
        if (++clicks > 3000) { stop("stopped (too many clicks)"); return; }

        Slot empty = null, notFull = null;
        for (Slot s : box) {
            if (empty == null && !s.hasItem()) empty = s;
            // An empty slot has count 0, so it can also be `notFull`.
            if (notFull == null && s.getItem().getCount() < s.getMaxStackSize(item)) notFull = s;
        }

        // Empty slots are filled first: with the item on the cursor a right-click drops one,
        // otherwise a source stack is picked up.
        if (empty != null) {
            if (!carried.isEmpty()) { click(mc, menu, empty, 1); return; }       // place one
            Slot src = source(inv, box, -1);
            if (src != null) { click(mc, menu, src, 0); return; }                // pick the stack
        }
        if (!carried.isEmpty()) {                                                // cursor holds the item
            // A left-click puts as much of the cursor stack as fits into the first slot with room.
            if (notFull != null) { click(mc, menu, notFull, 0); return; }        // left-click puts the stack in
            Slot back = null;
            for (Slot s : inv) if (same(s.getItem()) && s.getItem().getCount() < s.getMaxStackSize(item)) { back = s; break; }
            if (back == null) for (Slot s : inv) if (!s.hasItem()) { back = s; break; }
            if (back == null) { stop("inventory is full"); return; }
            click(mc, menu, back, 0);                                            // park it in the inventory
            return;
        }
        // Once no slot is empty, only box stacks after the first slot with room are picked up, so
        // items gather toward the front; when none are left the run is done.
        Slot src = notFull == null ? null : source(inv, box, notFull.index); // after the working slot
        if (src != null) { click(mc, menu, src, 0); return; }
        finish(box);
    }

    private static Slot source(List<Slot> inv, List<Slot> box, int after) {
        // With `after` at -1 any box slot may serve as a source.
        for (Slot s : inv) if (same(s.getItem())) return s; // the player's own stacks first
        // Otherwise a box stack of more than one, searched from the back,
        // among the slots after `after`.
        for (int i = box.size() - 1; i >= 0; i--) {
            Slot s = box.get(i);
            // Stacks of one are skipped so the single item placed in each slot stays put.
            if (s.index > after && s.getItem().getCount() > 1) return s;
        }
        return null;
    }

    private static void click(Minecraft mc, AbstractContainerMenu menu,
                              Slot s, int button) {
        // A PICKUP input with button 0 is a left-click and with button 1 a right-click on that
        // slot.
        mc.gameMode.handleContainerInput(menu.containerId, s.index, button,
                ContainerInput.PICKUP, mc.player);
    }

    private static void finish(List<Slot> box) {
        int n = 0;
        // Reports the total count of the item now in the container.
        for (Slot s : box) if (same(s.getItem())) n += s.getItem().getCount();
        stop("done: " + n + "x " + item.getHoverName().getString());
    }
}
