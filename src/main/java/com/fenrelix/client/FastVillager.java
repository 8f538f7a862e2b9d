/*
 * Adds a button to the merchant screen that, once pressed, repeats the selected trade from the
 * client tick. Each trade takes two steps: phase 0 selects the offer, moves the inputs into the
 * trade slots and tells the server; after a one-tick wait, phase 1 picks the result onto the
 * cursor and drops it into a free inventory slot. Static state (running, phase, wait, trades, btn)
 * links the screen hook, the button handler and tick. Closing the screen clears the run, and
 * stop() shows the count on the button and, after any trades, in chat.
 */
package com.fenrelix.client;

import com.fenrelix.client.mixin.HoveredSlotAccessor;
import com.fenrelix.client.mixin.MerchantScreenAccessor;
import com.fenrelix.client.mixin.ScreenInvoker;

import java.util.Map;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

/** INSTA TRADE: one click repeats the selected villager trade through the normal menu
 *  actions until the inputs, the stock or the inventory run out.
 *
 *  Gated by the "fastvillager" module. The button sits ABOVE the merchant panel so it
 *  never covers the trade list. */
public final class FastVillager {
    private static final String LABEL = "INSTA TRADE";

    private FastVillager() {}

    private static boolean running;
    private static int trades;   // how many completed in the current press
    private static int phase;    // 0 = select + fill the input slots, 1 = take the result
    private static int wait;     // ticks until the next trade is due
    private static int noteTicks; // how long a status note shows before the label returns

    // the button on the open merchant screen, null otherwise
    private static Button btn;
    static Button devButton() { return btn; }

    public static void hook() {
        // Every merchant screen init resets the run state and adds a fresh button, but only while
        // the module is active.
        ScreenEvents.AFTER_INIT.register((mc, s, w, h) -> {
            if (!(s instanceof MerchantScreen ms)) return;
            if (!Modules.byId("fastvillager").active()) return;
            running = false; trades = 0; noteTicks = 0;
            // Math.max keeps the button at least 2 px from the top when the panel sits near the
            // screen edge.
            var pos = (HoveredSlotAccessor) ms;
            // ABOVE the panel so it never covers the trade list
            btn = Button.builder(Component.literal(LABEL), b -> toggle(mc, ms))
                    .bounds(pos.noway$leftPos() + 5, Math.max(2, pos.noway$topPos() - 24), 110, 20)
                    .build();
            ((ScreenInvoker) ms).noway$addWidget(btn);
            // The per-screen remove listener clears running and btn, so tick never drives a menu
            // that has closed.
            ScreenEvents.remove(s).register(sc -> { running = false; btn = null; });
        });
    }

    private static void note(String t) {
        if (btn != null) btn.setMessage(Component.literal(t));
        // tick restores the label after 70 idle ticks.
        noteTicks = 70;
    }

    private static void stop(String why) {
        running = false;
        note(trades > 0 ? trades + "x traded - " + why : why);
        if (trades > 0) Messages.say(Minecraft.getInstance(), "insta",
                Map.of("count", String.valueOf(trades), "why", why));
    }

    private static void toggle(Minecraft mc, MerchantScreen ms) {
        if (running) { stop("stopped"); return; }
        // The selected offer index comes from the screen; it is checked before a run starts.
        int idx = ((MerchantScreenAccessor) ms).noway$shopItem();
        var offers = ms.getMenu().getOffers();
        if (idx < 0 || idx >= offers.size()) { note("Pick a trade on the left first"); return; }
        if (offers.get(idx).isOutOfStock()) { note("That trade is out of stock"); return; }
        running = true; trades = 0; phase = 0; wait = 0;
        btn.setMessage(Component.literal("STOP"));
        // the next ticks drive the trade, one step at a time
    }

    public static void tick(Minecraft mc) {
        if (!running) {
            // Counts down only while positive, so the label is restored exactly once, on reaching
            // 0.
            if (noteTicks > 0 && --noteTicks == 0 && btn != null)
                btn.setMessage(Component.literal(LABEL));
            return;
        }
        // Leaving the screen or losing the connection ends the run without a note.
        if (!(mc.screen instanceof MerchantScreen ms) || mc.player == null
                || mc.getConnection() == null || mc.gameMode == null) { running = false; return; }
        if (wait > 0) { wait--; return; }

        var menu = ms.getMenu();
        int idx = ((MerchantScreenAccessor) ms).noway$shopItem();
        var offers = menu.getOffers();
        // The offer is re-checked on every step because the list or its stock can change mid-run.
        if (idx < 0 || idx >= offers.size()) { stop("trade is gone"); return; }
        if (offers.get(idx).isOutOfStock()) { stop("villager is out of stock"); return; }

        if (phase == 0) {
            // select the trade and move its inputs into the trade slots
            menu.setSelectionHint(idx);
            menu.tryMoveItems(idx);
            mc.getConnection().send(new ServerboundSelectTradePacket(idx));
            // no result after filling the slots: the inputs are missing
            if (menu.getSlot(2).getItem().isEmpty()) {
                stop(trades == 0 ? "you do not have the items for it" : "your items are used up");
                return;
            }
            // One tick passes before phase 1 takes the result.
            phase = 1; wait = 1;
        } else {
            if (menu.getSlot(2).getItem().isEmpty()) { stop("your items are used up"); return; }
            // take exactly one trade onto the cursor, then drop it into a free inventory slot
            int dest = freeSlot(menu, menu.getSlot(2).getItem());
            if (dest < 0) { stop("inventory is full"); return; }
            mc.gameMode.handleContainerInput(menu.containerId, 2, 0, ContainerInput.PICKUP, mc.player);
            mc.gameMode.handleContainerInput(menu.containerId, dest, 0, ContainerInput.PICKUP, mc.player);
            trades++;
            if (btn != null) btn.setMessage(Component.literal("STOP  (" + trades + ")"));
            // one press is capped at 256 trades
            if (trades >= 256) { stop("that is enough for one press"); return; }
            // the module value sets the trades per second (1..10)
            int perSec = Math.max(1, Math.min(10, Modules.byId("fastvillager").o.val));
            phase = 0;
            // At 20 ticks per second a cycle takes 3 + wait ticks: perSec 4 gives wait 3, so 6
            // ticks per trade; perSec 10 gives wait 0 and 3 ticks.
            wait = Math.max(0, (20 / perSec) - 2);
        }
    }

    /**
     * Scans from slot 3, past the trade slots, and returns the first empty slot or a slot holding
     * the same item and components with room for the whole result; -1 when none fits.
     */
    private static int freeSlot(net.minecraft.world.inventory.MerchantMenu menu, ItemStack res) {
        for (int i = 3; i < menu.slots.size(); i++) {
            ItemStack st = menu.getSlot(i).getItem();
            if (st.isEmpty() || (ItemStack.isSameItemSameComponents(st, res)
                    && st.getCount() + res.getCount() <= st.getMaxStackSize())) return i;
        }
        return -1;
    }
}
