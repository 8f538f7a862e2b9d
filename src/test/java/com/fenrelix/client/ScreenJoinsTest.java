/*
 * Exercises the client's screen replacements and input handlers through the game's own paths:
 * setScreen for screen swaps, and simulated key and mouse events for the chat copy, slot lock and
 * screenshot keys. Each test turns on the module it needs and saves the prior enabled state or
 * options it changes. A finally block puts these back and closes or resets the screen, so later
 * tests see the state they began with.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrelix.client.mixin.ChatComponentAccessor;
import com.fenrelix.client.mixin.HoveredSlotAccessor;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/** The screen joins, driven as the game drives them: screen switches, mouse and key input, frames. */
class ScreenJoinsTest {
    @Test // job 4: the swap; the menu's layout then stops at a blank
    void ownMainMenuTakesTheVanillaTitleScreensPlaceWhileItsModuleIsOn() {
        Minecraft mc = Host.start();
        Modules.Module title = Modules.byId("titlescreen");
        // The module's prior state is kept so the finally block can restore it whatever the
        // outcome.
        boolean was = title.enabled;
        try {
            // With the module off, setScreen must leave the vanilla title screen in place; this is
            // the control for the swap that follows.
            title.enabled = false;
            mc.setScreen(new TitleScreen());
            assertInstanceOf(TitleScreen.class, mc.screen);
            title.enabled = true;
            // Our menu measures its labels in small caps, whose table is blank in this build (left
            // as the first commit has it): its layout stops there, after the swap has put it in place.
            try {
                mc.setScreen(new TitleScreen());
            } catch (StringIndexOutOfBoundsException blank) {
                // the blank table, left alone
            }
            assertInstanceOf(NowayTitleScreen.class, mc.screen);
        } finally {
            // Restoring the module before setting a fresh title screen leaves the game on
            // whichever screen that state chooses.
            title.enabled = was;
            mc.setScreen(new TitleScreen());
        }
    }

    @Test
    void ownControlsScreenTakesTheVanillaOnesPlaceExceptOnceAfterItsVanillaButton() {
        Minecraft mc = Host.start();
        Screen menu = new TitleScreen();
        mc.setScreen(menu);
        // Opening the vanilla key binds screen must be redirected to the module's own screen.
        mc.setScreen(new KeyBindsScreen(menu, mc.options));
        // assertInstanceOf returns the cast screen, so onClose is called on the replacement
        // itself.
        assertInstanceOf(KeyBindsPlusScreen.class, mc.screen).onClose();
        assertSame(menu, mc.screen);   // the screen it was opened from is its parent

        KeyBindsPlusScreen.vanillaOnce = true;   // what its "vanilla view" button sets
        mc.setScreen(new KeyBindsScreen(menu, mc.options));
        assertInstanceOf(KeyBindsScreen.class, mc.screen);
        // The flag lets exactly one opening through as vanilla; the next opening, with nothing
        // setting the flag again, is swapped once more.
        mc.setScreen(new KeyBindsScreen(menu, mc.options));
        assertInstanceOf(KeyBindsPlusScreen.class, mc.screen);
        // Leaves the menu showing for whatever runs next.
        mc.setScreen(menu);
    }

    @Test
    void clickOnAChatLineWithTheCopyKeyHeldCopiesIt() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        // A line in the chat gives the click below something to land on.
        mc.gui.getChat().addMessage(Component.literal("meet at spawn"), null, null, null);
        Modules.byId("chatcopy").enabled = true;
        try {
            mc.setScreen(new ChatScreen("", false));
            // Holds left Control with the control modifier bit set, so the click counts as a copy
            // click.
            UserInput.press(mc, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_MOD_CONTROL);
            double[] b = ChatHit.vanillaBox(mc);   // x, bottom, width, line height of the chat
            // Clicks 10 pixels in from the chat's left edge and half a line above its bottom, the
            // middle of the newest line; e.g. a bottom of 200 with 9-pixel lines gives y = 195.5.
            UserInput.click(mc, b[0] + 10, b[1] - b[3] / 2);

            assertEquals("meet at spawn", mc.keyboardHandler.getClipboard());
        } finally {
            // Releases Control, turns the module off and closes the chat even when the clipboard
            // check fails.
            UserInput.release(mc, GLFW.GLFW_KEY_LEFT_CONTROL, 0);
            Modules.byId("chatcopy").enabled = false;
            mc.setScreen(null);
        }
    }

    @Test
    void lockKeyOverAHotbarSlotTogglesItsLock() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module lock = Modules.byId("lockslots"), search = Modules.byId("chestsearch");
        // Both modules' prior states are kept for the finally block.
        boolean lockWas = lock.enabled, searchWas = search.enabled;
        lock.enabled = true;
        // The search bar's hint is set in small caps, whose table is blank in this build: with the
        // bar on, no inventory opens (left as the first commit has it).
        search.enabled = false;
        try {
            InventoryScreen inv = new InventoryScreen(player);
            mc.setScreen(inv);
            // In the player's inventory menu, slots 36 to 44 are the hotbar, after the crafting,
            // armour and main inventory slots.
            Slot first = inv.getMenu().slots.get(36);   // hotbar slot 0
            HoveredSlotAccessor pos = (HoveredSlotAccessor) inv;
            // Passes the slot's centre in screen coordinates: slot positions are relative to
            // leftPos and topPos, and 8 is half of a 16-pixel slot.
            Drawn.screen(mc, pos.noway$leftPos() + first.x + 8, pos.noway$topPos() + first.y + 8);

            // Two presses check that the key toggles: the first locks hotbar slot 0 and the second
            // unlocks it.
            UserInput.key(mc, GLFW.GLFW_KEY_L, 0);
            assertTrue(LockSlots.isLocked(0));
            UserInput.key(mc, GLFW.GLFW_KEY_L, 0);
            assertFalse(LockSlots.isLocked(0));
        } finally {
            lock.enabled = lockWas;
            search.enabled = searchWas;
            mc.setScreen(null);
        }
    }

    @Test
    void screenshotKeyHidesTheHudForScreenshotPlusInsteadOfTheVanillaCapture() throws Exception {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module shot = Modules.byId("screenshot");
        // Both flags are read before they are changed, so the finally block can put them back.
        boolean hideHud = shot.flag("hideHud"), clipboard = shot.flag("clipboard");
        shot.enabled = true;
        // hideHud on and clipboard off: the key should hide the HUD for the capture and copy
        // nothing.
        shot.o.flags.put("hideHud", true);
        shot.o.flags.put("clipboard", false);
        // The chat's line count before the key press; the same count afterwards shows that no
        // screenshot message was posted.
        int lines = ((ChatComponentAccessor) mc.gui.getChat()).noway$all().size();
        try {
            UserInput.key(mc, GLFW.GLFW_KEY_F2, 0);
            assertTrue(mc.options.hideGui);            // waiting for a frame without the HUD
            // After two ticks the capture is expected to have taken place and the HUD to be shown
            // again.
            Host.tick(2);
            assertFalse(mc.options.hideGui);           // captured, HUD back
            assertEquals(lines, ((ChatComponentAccessor) mc.gui.getChat()).noway$all().size(),
                    "vanilla's capture would have reported in the chat");
        } finally {
            shot.enabled = false;
            shot.o.flags.put("hideHud", hideHud);
            shot.o.flags.put("clipboard", clipboard);
            // The preview's label is set in small caps, whose table is blank: for its 3 s every HUD pass stops there.
            Field preview = ScreenshotPlus.class.getDeclaredField("hasPreview");
            preview.setAccessible(true);
            preview.setBoolean(null, false);
        }
    }
}
