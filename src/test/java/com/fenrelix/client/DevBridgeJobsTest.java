/*
 * Drives the dev bridge end to end: each test writes command lines to the file in the config
 * directory, ticks the host until the mod removes it, and checks the effects on the player,
 * screens, modules, files and input. dev() is the shared path for this. After each test, end()
 * undoes the scripted session's input block, fake mouse and DevScreen's private flag, then closes
 * any open screen. Tests that change shared module settings or config files save the old values
 * first and restore them in finally.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/**
 * Dev bridge (JOBS.md 144-150): command lines dropped into noway-dev.txt in the config folder, read
 * by the mod on its tick (every 20th), one line run a tick. The first file starts a scripted
 * session that blocks the user's input and fakes the cursor; each test ends it again.
 */
class DevBridgeJobsTest {
    /**
     * The command file, the footage folder and the purchase and wallet files used below all live
     * in this directory.
     */
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path FILE = DIR.resolve("noway-dev.txt");

    /** Drops the lines into the command file and ticks until the mod has read it and run them all. */
    static void dev(String... lines) throws Exception {
        Files.writeString(FILE, String.join("\n", lines) + "\n");
        // The file's removal signals that the mod read it; since reads come every 20th tick, 40
        // single ticks cover at least one read wherever the counter stands.
        for (int i = 0; i < 40 && Files.exists(FILE); i++) Host.tick(1);
        assertFalse(Files.exists(FILE), "the mod took the command file");
        // One line runs per tick, so lines.length more ticks give every remaining line its turn,
        // with a tick to spare.
        Host.tick(lines.length);
    }

    /** Ends the scripted session the first command file starts, as the next start of the game does. */
    static void endSession() throws ReflectiveOperationException {
        DevFootage.blockInput = false;
        DevFootage.mouseOff();
        // devActive is private, so it is set through reflection; the null target works because the
        // field is static.
        Field active = DevScreen.class.getDeclaredField("devActive");
        active.setAccessible(true);
        active.setBoolean(null, false);
    }

    @AfterEach
    void end() throws Exception {
        endSession();
        // Closing the screen keeps one test's screen from carrying into the next.
        Host.start().setScreen(null);
    }

    // job 144: screens, camera, a world edit and a module tweak from one file
    @Test
    void commandFileRunsScreensCameraWorldEditsAndModuleTweaks() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module fps = Modules.byId("fps");
        // The module's state and position are saved before the commands change them, and restored
        // in finally.
        boolean on = fps.enabled;
        double x = fps.o.x, y = fps.o.y;
        try {
            dev("yaw 0", "pitch 30", "chest", "mod fps on 40 50", "inv");
            assertEquals(0f, player.getYRot());
            assertEquals(30f, player.getXRot());
            // Reads the block from the server's level for the client's dimension, where the chest
            // command placed it, at yaw 0 two blocks from the origin.
            assertSame(Blocks.CHEST, mc.getSingleplayerServer().getLevel(mc.level.dimension())
                    .getBlockState(new BlockPos(0, 65, 2)).getBlock(), "a chest two blocks ahead");
            assertTrue(fps.enabled);
            assertEquals(40, fps.o.x);
            assertEquals(50, fps.o.y);
            assertInstanceOf(InventoryScreen.class, mc.screen);
        } finally {
            fps.enabled = on;
            fps.o.x = x;
            fps.o.y = y;
        }
    }

    // job 144: a line that fails is skipped, "wait N" holds the lines after it for N ticks
    @Test
    void aFailingLineIsSkippedAndWaitHoldsTheRest() throws Exception {
        LocalPlayer player = Host.joinWorld();
        // Written by hand rather than through dev(), because dev() would tick past the wait, and
        // the test must look at the moment before "yaw 45" runs.
        Files.writeString(FILE, "mod nosuchmodule on\nwait 10\nyaw 45\n");
        for (int i = 0; i < 40 && Files.exists(FILE); i++) Host.tick(1);   // the read runs the first line
        Host.tick(10);   // "wait 10", then nine of its ticks
        // After the read tick and ten more, the wait still holds "yaw 45" back; the two ticks
        // after it let the wait end and the line run.
        assertNotEquals(45f, player.getYRot());
        Host.tick(2);
        assertEquals(45f, player.getYRot());
    }

    // job 145: per-area commands: the daily shop opened, keys shown as held for a few ticks
    @Test
    void areaCommandsOpenTheShopAndHoldKeys() throws Exception {
        Minecraft mc = Host.start();
        dev("keyshow w 10t", "shop");
        assertInstanceOf(DailyShopScreen.class, mc.screen);
        // "10t" holds W for ten ticks, so devKey reports it held now and released after ten more.
        assertTrue(PackE.devKey(GLFW.GLFW_KEY_W), "W reads as held");
        Host.tick(10);
        assertFalse(PackE.devKey(GLFW.GLFW_KEY_W));
    }

    // job 146: a clip recorded, a camera tween, the fake cursor, the user's keys blocked until "input on"
    @Test
    void footageTweenFakeMouseAndInputBlock() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Path clip = DIR.resolve("noway-dev/footage/devclip");
        try {
            // "rec devclip 2 1" records two frames into devclip, which are checked below; "turn 90
            // 0 4" turns the yaw by 90 over four frames, hence the four ticks.
            dev("yaw 0", "rec devclip 2 1", "turn 90 0 4", "mouse 0.25 0.75");
            Host.tick(4);
            assertEquals(90f, player.getYRot(), 0.01f, "turned by 90 over four frames");
            // The mouse command's arguments are fractions of the window size: 0.25 of the screen
            // width, 0.75 of its height.
            assertEquals(0.25 * mc.getWindow().getScreenWidth(), mc.mouseHandler.xpos(), 0.01);
            assertEquals(0.75 * mc.getWindow().getScreenHeight(), mc.mouseHandler.ypos(), 0.01);
            // Frames are written while DevFootage is busy; this polls every 20 ms for up to five
            // seconds of wall time before checking the files.
            for (long end = System.currentTimeMillis() + 5000; DevFootage.busy() && System.currentTimeMillis() < end; ) Thread.sleep(20);
            assertTrue(Files.exists(clip.resolve("0001.png")) && Files.exists(clip.resolve("0002.png")));

            UserInput.press(mc, GLFW.GLFW_KEY_W, 0);
            // While the session blocks input, a real W press does not set keyUp; after "input on"
            // the same press does.
            assertFalse(mc.options.keyUp.isDown(), "the session drops the user's keys");
            UserInput.release(mc, GLFW.GLFW_KEY_W, 0);
            dev("input on");
            UserInput.press(mc, GLFW.GLFW_KEY_W, 0);
            assertTrue(mc.options.keyUp.isDown());
            UserInput.release(mc, GLFW.GLFW_KEY_W, 0);
        } finally {
            try (Stream<Path> s = Files.walk(DIR.resolve("noway-dev"))) {
                // Reverse order puts each file before its folder, because Files.delete refuses a
                // folder that still has entries.
                for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
    }

    // job 148: the mod's own fake launcher beats and answers a purchase; with "fakefail" none passes
    @Test
    void fakeLauncherBeatsAndAnswersAPurchaseAsFailed() throws Exception {
        Host.start();
        Path wallet = DIR.resolve("noway-emotes.json"), result = DIR.resolve("noway-buy-result.json");
        // Null when there is no wallet yet, so the later comparison covers both the missing and
        // the present file.
        String before = Files.exists(wallet) ? Files.readString(wallet) : null;
        try {
            dev("launcheralive on", "fakefail no coins here", "fakebuy on");
            assertTrue(EmoteShopScreen.launcherAlive());
            // The old result is removed first, so the wait below can only see this purchase's
            // answer.
            Files.deleteIfExists(result);
            Files.writeString(DIR.resolve("noway-buy.json"), "{\"id\":\"matrix\"}");
            // Ticks until the mod writes an answer for the request file, for at most 40 ticks.
            for (int i = 0; i < 40 && !Files.exists(result); i++) Host.tick(1);
            JsonObject r = JsonParser.parseString(Files.readString(result)).getAsJsonObject();
            assertEquals("matrix", r.get("id").getAsString());
            assertFalse(r.get("ok").getAsBoolean());
            assertEquals("no coins here", r.get("error").getAsString());
            assertEquals(before, Files.exists(wallet) ? Files.readString(wallet) : null, "the wallet is left as it was");
        } finally {
            // Each switch is turned off again; the check after finally shows the heartbeat stopped
            // with them.
            dev("fakebuy off", "fakefail off", "launcheralive off");
            Files.deleteIfExists(result);
        }
        assertFalse(EmoteShopScreen.launcherAlive(), "the heartbeat is gone");
    }

    // job 149: the glass demo opens over the screen it came from and BACK returns there (its drawing stops at a blank)
    @Test
    void glassDemoOpensAndGoesBack() throws Exception {
        Minecraft mc = Host.start();
        Screen from = mc.screen;
        dev("glassdemo");
        GlassDemoScreen demo = assertInstanceOf(GlassDemoScreen.class, mc.screen);
        // Clicks four pixels inside the BACK button, whose position ShopsJobsTest.at reads from
        // the demo's backX and backY fields.
        UserInput.click(mc, ShopsJobsTest.at(demo, "backX") + 4, ShopsJobsTest.at(demo, "backY") + 4);
        assertSame(from, mc.screen);
    }

    // job 150: the group page's dev reset and undo, driven by "groupreset" and "groupundo"
    @Test
    void groupResetAndUndoFromTheBridge() throws Exception {
        Modules.Module group = Modules.byId("chat"), child = group.children.get(0);
        Path config = DIR.resolve("noway.json");
        String saved = Files.readString(config);
        boolean on = child.enabled;
        try {
            // The child is moved away from its default, so the reset has something to change and
            // the undo something to bring back.
            child.enabled = !child.defOn;
            // "group chat" picks the group that "groupreset" and "groupundo" then act on.
            dev("group chat", "groupreset");
            assertEquals(child.defOn, child.enabled, "reset to its default");
            dev("groupundo");
            assertEquals(!child.defOn, child.enabled, "undo brings the change back");
        } finally {
            child.enabled = on;
            // The config text is written back, because reset and undo may have saved the changed
            // setting into it.
            Files.writeString(config, saved);
        }
    }
}
