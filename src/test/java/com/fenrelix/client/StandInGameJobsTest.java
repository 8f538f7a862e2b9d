/*
 * Exercises several mod features end to end: each test starts the client through Host, usually
 * joins a world, turns on a module and sets any options it needs, acts through UserInput or a
 * direct call, and then checks the frame that Host.frame captured, the menu and inventory
 * contents, or a counter. Every test saves the flags and values it changes and puts them back in
 * finally, because the client and its modules carry over from one test to the next. fills reads
 * fill colours out of a captured frame by reflection, and toSlot turns a menu slot index into a
 * mouse position through the HoveredSlotAccessor mixin.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrelix.client.mixin.HoveredSlotAccessor;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/** Jobs that rest on the stand-in game doing its part, driven from the start through Host. */
class StandInGameJobsTest {
    /** The colours of the plain fills of a frame that cover the given area. */
    private static List<Integer> fills(GuiRenderState frame, ScreenRectangle area) {
        // One entry per matching fill, in traversal order: an empty list means nothing filled the
        // area, and two entries mean two stacked fills.
        List<Integer> out = new ArrayList<>();
        frame.forEachElement(e -> {
            // Only plain fills whose bounds equal the area exactly are kept, so a fill that is one
            // pixel off is not counted, and textured blits never are.
            if (e instanceof BlitRenderState || !e.bounds().equals(area)) return;
            try {
                // The elements are records, so the component named "color" is found and read
                // through its accessor; making the accessor accessible lets a record type that is
                // not visible here still be read.
                for (RecordComponent c : e.getClass().getRecordComponents()) {
                    if (!c.getName().equals("color")) continue;
                    c.getAccessor().setAccessible(true);
                    out.add((Integer) c.getAccessor().invoke(e));
                }
            } catch (ReflectiveOperationException x) {
                // The lambda cannot throw a checked exception, so a failed reflective read becomes
                // a test failure instead.
                throw new AssertionError(x);
            }
        }, GuiRenderState.TraverseRange.ALL);
        return out;
    }

    /** Moves the mouse to the centre of the menu slot. */
    private static void toSlot(Minecraft mc, AbstractContainerScreen<?> screen, int slot) {
        HoveredSlotAccessor pos = (HoveredSlotAccessor) screen;
        // Slot x and y are relative to the container's left and top edges, and +8 moves the
        // pointer from the slot's corner to its centre; for example, leftPos 100 and slot x 8 give
        // mouse x 116.
        var s = screen.getMenu().slots.get(slot);
        UserInput.move(mc, pos.noway$leftPos() + s.x + 8, pos.noway$topPos() + s.y + 8);
    }

    /** JOBS.md 58: Clear Chat takes the grey box from behind the chat lines and the input line. */
    @Test
    void clearChatDrawsTheChatWithoutItsBackground() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        // The message gives the chat a line whose background can be checked.
        mc.gui.getChat().addClientSystemMessage(Component.literal("gg"));
        Modules.Module clear = Modules.byId("clearchat");
        boolean was = clear.enabled;
        try {
            // The chat screen draws both the input line and the history, so one frame holds both
            // rectangles.
            mc.setScreen(new ChatScreen("", false));
            int w = mc.screen.width, h = mc.screen.height;
            // The input box sits 2 px in from each side and ends 2 px above the bottom; the lowest
            // chat line is 9 px tall, starts 49 px above the bottom and is 12 px wider than the
            // chat.
            ScreenRectangle input = new ScreenRectangle(2, h - 14, w - 4, 12);
            ScreenRectangle line = new ScreenRectangle(0, h - 49, mc.gui.getChat().getWidth() + 12, 9);
            clear.enabled = false;
            // The flag is flipped between two frames without reopening the screen, so the module
            // must read it at draw time.
            GuiRenderState frame = Host.frame();
            assertEquals(List.of(0x80000000), fills(frame, input));
            assertEquals(List.of(0x80000000), fills(frame, line));
            clear.enabled = true;
            frame = Host.frame();
            // With the module on, the same single fill is still drawn with colour 0, so each list
            // still has exactly one entry.
            assertEquals(List.of(0), fills(frame, input));
            assertEquals(List.of(0), fills(frame, line));
        } finally {
            clear.enabled = was;
            mc.setScreen(null);
        }
    }

    /** JOBS.md 67: Drag Collect gathers the carried item from every slot a left drag crosses. */
    @Test
    void dragCollectGathersTheCarriedItemFromTheSlotsTheDragCrosses() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module collect = Modules.byId("dragcollect"), search = Modules.byId("chestsearch");
        boolean collectWas = collect.enabled, searchWas = search.enabled;
        collect.enabled = true;
        // The search bar's hint is set in small caps, whose table is blank in this build.
        search.enabled = false;
        try {
            // Inventory indices 9 to 11 are also menu slots 9 to 11 of the player's inventory
            // menu, which is why toSlot can use the same numbers.
            player.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 10));
            player.getInventory().setItem(10, new ItemStack(Items.COBBLESTONE, 5));
            player.getInventory().setItem(11, new ItemStack(Items.COBBLESTONE, 7));
            InventoryScreen inv = new InventoryScreen(player);
            mc.setScreen(inv);
            toSlot(mc, inv, 9);
            // A press and release on slot 9 puts the stack of 10 on the cursor.
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);   // lift the 10
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);
            toSlot(mc, inv, 10);
            // Pressing on slot 10 and releasing on slot 11 makes a left drag that crosses both
            // slots.
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);
            toSlot(mc, inv, 11);
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);

            // The carried stack is 10 + 5 + 7 = 22, and both crossed slots are left empty.
            assertEquals(22, inv.getMenu().getCarried().getCount());
            assertTrue(player.getInventory().getItem(10).isEmpty() && player.getInventory().getItem(11).isEmpty());
            // No drag: the release is a plain click, which lays the stack down.
            toSlot(mc, inv, 10);
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);
            assertEquals(22, player.getInventory().getItem(10).getCount());
            // A press on a matching stack that only stirs inside its slot is a plain click too.
            player.getInventory().setItem(11, new ItemStack(Items.COBBLESTONE, 5));
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);   // lift the 22
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);
            toSlot(mc, inv, 11);
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);
            HoveredSlotAccessor pos = (HoveredSlotAccessor) inv;
            var eleven = inv.getMenu().slots.get(11);
            // The pointer moves from the slot centre (+8, +8) to (+10, +9), which stays inside
            // slot 11, so the release counts as a click and drops 22 onto the 5 for 27.
            UserInput.move(mc, pos.noway$leftPos() + eleven.x + 10, pos.noway$topPos() + eleven.y + 9);
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);
            assertEquals(27, player.getInventory().getItem(11).getCount());
        } finally {
            // Both modules go back to their saved states even when an assertion fails.
            collect.enabled = collectWas;
            search.enabled = searchWas;
            mc.setScreen(null);
        }
    }

    private static int count(MerchantMenu menu, Item item) {
        // Counts the item in every menu slot, including the payment and result slots and the
        // player's inventory, so a stack left in the trade slots still counts.
        int n = 0;
        for (Slot s : menu.slots) if (s.getItem().is(item)) n += s.getItem().getCount();
        return n;
    }

    /** JOBS.md 74: Insta Trade repeats the picked trade until the villager is out of stock. */
    @Test
    void instaTradeTradesUntilTheOfferRunsOut() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module fast = Modules.byId("fastvillager");
        boolean was = fast.enabled;
        fast.enabled = true;
        try {
            player.getInventory().setItem(0, new ItemStack(Items.EMERALD, 5));
            MerchantOffers offers = new MerchantOffers();
            // The offer is one emerald for one bread. With 5 emeralds, the checks below expect
            // three trades before the offer is used up: 3 bread made and 5 − 3 = 2 emeralds left.
            offers.add(new MerchantOffer(new ItemStack(Items.EMERALD, 1), ItemStack.EMPTY, new ItemStack(Items.BREAD, 1), 0, 3));
            MerchantMenu menu = new MerchantMenu(1, player.getInventory(), offers);
            // The menu becomes the player's open container, so clicks on the screen act on it.
            player.containerMenu = menu;
            MerchantScreen screen = new MerchantScreen(menu, player.getInventory(), Component.literal("Farmer"));
            mc.setScreen(screen);
            HoveredSlotAccessor pos = (HoveredSlotAccessor) screen;
            UserInput.click(mc, pos.noway$leftPos() + 40, pos.noway$topPos() + 28);                // the first offer
            // The button sits 24 px above the container's top edge, but never higher than y 2; the
            // +10 aims inside it.
            UserInput.click(mc, pos.noway$leftPos() + 40, Math.max(2, pos.noway$topPos() - 24) + 10); // INSTA TRADE
            // Sixty ticks give the repeated trades time to run until the offer is exhausted.
            Host.tick(60);

            assertTrue(offers.get(0).isOutOfStock());
            assertEquals(3, count(menu, Items.BREAD));
            assertEquals(2, count(menu, Items.EMERALD));
            // The button's label reports how many trades were made and why it stopped.
            assertEquals("3x traded - villager is out of stock", FastVillager.devButton().getMessage().getString());
        } finally {
            fast.enabled = was;
            mc.setScreen(null);
            // closeContainer gives the player back its own inventory menu after the merchant menu
            // was set by hand.
            player.closeContainer();
        }
    }

    /** JOBS.md 127: the built-in shield packs are listed, none selected, and a design's card selects its pack. */
    @Test
    void shieldDesignSelectsItsBuiltInPack() {
        Minecraft mc = Host.start();
        // No pack is selected before the test begins.
        assertNull(ShieldPacks.current());
        try {
            ShieldPacks.select("noway");   // what the shields page does on a click on the design's card
            assertEquals("noway", ShieldPacks.current());
            // Selecting a design leaves exactly its one pack in the game's resource pack list.
            assertEquals(List.of("noway:noway_shield_noway"), mc.options.resourcePacks);
        } finally {
            // Selecting null clears the choice, so later tests start with no pack selected.
            ShieldPacks.select(null);
        }
    }

    /** JOBS.md 14: the mod's screens draw through its own GUI shaders, and the blur has its shader. */
    @Test
    void ownScreensDrawThroughTheModsShadersOnceTheResourcesAreLoaded() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        try {
            // The key is only acted on at the next tick, so the menu exists after Host.tick(1).
            UserInput.key(mc, GLFW.GLFW_KEY_RIGHT_SHIFT, 0);   // the mod's menu
            Host.tick(1);
            List<Object> pipelines = new ArrayList<>();
            Host.frame().forEachElement(e -> {
                // Records the pipeline of every textured blit in the frame, so the check below can
                // look for the mod's own pipeline among them.
                if (e instanceof BlitRenderState b) pipelines.add(b.pipeline());
            }, GuiRenderState.TraverseRange.ALL);
            // The failure message shows the open screen and every pipeline that was drawn.
            assertTrue(pipelines.contains(OwnGui.GUI_TEXTURED), mc.screen + " drew " + pipelines);
            assertTrue(OwnGui.blurReady());
        } finally {
            mc.setScreen(null);
        }
    }

    /** JOBS.md 93: Saturation runs its post chain on each frame while it changes the picture. */
    @Test
    void saturationRunsItsPostChainOnTheFrame() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module sat = Modules.byId(Saturation.ID);
        boolean was = sat.enabled;
        // The strength is saved along with the flag, so both can be restored.
        int value = sat.o.val;
        try {
            sat.enabled = true;
            sat.o.val = 50;
            // The chain is looked up by the mod's identifier with no external targets; processed()
            // counts how many times it has run.
            PostChain chain = mc.getShaderManager().getPostChain(Identifier.fromNamespaceAndPath("noway", "saturation"), Set.of());
            int before = chain.processed();
            mc.gameRenderer.render(mc.getDeltaTracker(), true);   // the game's frame
            // One game frame must run the chain exactly once.
            assertEquals(before + 1, chain.processed());
        } finally {
            sat.enabled = was;
            sat.o.val = value;
        }
    }

    /** JOBS.md 139: the sound mixer lists the game's sounds; a row's play button plays that sound. */
    @Test
    void soundMixerListsTheGamesSounds() {
        Minecraft mc = Host.start();
        try {
            // The settings page opens with the current screen as its parent.
            Modules.byId("soundmixer").openSettings(mc.screen);   // the module's gear
            // The panel is the window width minus 16, capped at 640, and centred. At width 427
            // that gives pw 411 and px 8, so the search box is at x 319 and the play button at x
            // 359.
            int w = mc.screen.width, pw = Math.min(w - 16, 640), px = (w - pw) / 2;
            UserInput.click(mc, px + pw - 100, 15);   // the search box
            UserInput.type(mc, "bell");
            UserInput.click(mc, px + pw - 60, 110);   // the first row's play button
            // The first entry of recent() is the sound that the first filtered row played.
            assertEquals("minecraft:block.note_block.bell", SoundMixer.recent().get(0));
        } finally {
            mc.setScreen(null);
        }
    }
}
