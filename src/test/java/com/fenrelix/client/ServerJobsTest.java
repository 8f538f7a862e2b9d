/*
 * Joins the game's world through a server entry and checks the modules that depend on the server:
 * the server name box, auto reconnect, the last-server file, server-bound profiles, the server
 * lock list and the scoreboard box. Any config file a test writes is first read to bytes and
 * afterwards put back with restore, which deletes it if it did not exist. The last-server file is
 * saved once for the whole class, because every server join rewrites it. After each test,
 * leaveTheServer joins the single-player world again so that no test depends on the order they run
 * in.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

import org.joml.Vector2f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.Host;

/**
 * Jobs on a multiplayer server (the stand-in world joined with a server entry; no server is
 * reached) and the server's scoreboard sidebar: rows 19 (auto reconnect), 26, 31, 129 (the last server), 135 (bound
 * profiles), 143 (the lock list).
 */
class ServerJobsTest {
    /**
     * All config files the tests touch live in the loader's config directory.
     */
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();
    /** Written on every multiplayer join. */
    private static final Path LAST = DIR.resolve("noway-lastserver.txt");
    /**
     * Null when the file was absent before the tests, so restore deletes it instead of writing
     * empty content.
     */
    private static byte[] lastWas;

    @BeforeAll
    static void keepLastServer() throws Exception {
        lastWas = read(LAST);
    }

    @AfterAll
    static void putBackLastServer() throws Exception {
        restore(LAST, lastWas);
    }

    /**
     * Builds a plain server entry of type OTHER from a list name and an address; only these two
     * values matter to the tests.
     */
    private static ServerData server(String name, String ip) {
        return new ServerData(name, ip, ServerData.Type.OTHER);
    }

    /** Back in the single-player world the other tests expect. */
    @AfterEach
    void leaveTheServer() {
        Host.joinWorld();
    }

    /** Puts back a config file as it was (absent or with its bytes). */
    private static void restore(Path file, byte[] was) throws Exception {
        if (was == null) Files.deleteIfExists(file);
        else Files.write(file, was);
    }

    private static byte[] read(Path file) throws Exception {
        // Returns null for an absent file, the marker restore uses to delete instead of write.
        return Files.exists(file) ? Files.readAllBytes(file) : null;
    }

    @Test // job 26
    void serverBoxShowsTheAddressOrListNameAndIsForcedOnAtThePlaceholderHosts() {
        Minecraft mc = Host.start();
        Modules.Module box = Modules.byId("server");
        // The module's enabled state and its listname flag are saved for the finally block.
        boolean was = box.enabled, listName = box.flag("listname");
        try {
            box.enabled = true;
            Host.joinWorld(server("My Server", "Play.Example.org:25566"));
            // The box shows the address as entered, port included, in upper case.
            assertTrue(Drawn.hud(mc).strings().contains("PLAY.EXAMPLE.ORG:25566"));
            box.o.flags.put("listname", true);
            // With listname on, the entry's list name replaces the address.
            assertTrue(Drawn.hud(mc).strings().contains("MY SERVER"));

            // Off, yet on at the two placeholder hosts (subdomains too), under a fixed name.
            box.enabled = false;
            Host.joinWorld(server("My Server", "mc.Alpha-Server.example:25565"));
            // active() reports true although enabled is false, because the joined host is a
            // subdomain of a placeholder host.
            assertTrue(box.active());
            List<String> texts = Drawn.hud(mc).strings();
            // The box shows the fixed name rather than the entry's list name, even with listname
            // still on.
            assertTrue(texts.contains("BETA-SERVER.EXAMPLE"), texts.toString());
            assertFalse(texts.contains("MY SERVER"));
        } finally {
            box.enabled = was;
            box.o.flags.put("listname", listName);
        }
    }

    @Test // job 19: after a connection loss the countdown button joins the same server again; a click cancels it
    void lostConnectionCountsDownAndJoinsTheServerAgainUnlessCancelled() {
        Minecraft mc = Host.start();
        Modules.Module reconnect = Modules.byId("reconnect");
        boolean was = reconnect.enabled;
        // val, saved here as seconds, is set to 1 so the countdown ends within the 21 ticks below:
        // 20 ticks for the second plus one.
        int seconds = reconnect.o.val;
        try {
            reconnect.enabled = true;
            reconnect.o.val = 1;
            // Runs the same scenario twice: first clicking the countdown button to cancel it, then
            // letting it run out.
            for (boolean cancel : new boolean[] {true, false}) {
                // Each round joins anew, since the previous round ended disconnected or
                // connecting.
                Host.joinWorld(server("Lobby", "lobby.example:25565"));
                Host.tick(1);
                // what the game does when the connection is lost
                mc.disconnectFromWorld(Component.literal("Connection lost"));
                mc.setScreen(new DisconnectedScreen(new TitleScreen(), Component.literal("Connection lost"),
                        Component.literal("Timed out")));
                // The button is found by the start of its label, because the remaining seconds
                // follow that prefix.
                Button countdown = (Button) Screens.getWidgets(mc.screen).stream()
                        .filter(w -> w.getMessage().getString().startsWith("Reconnect in ")).findFirst().orElseThrow();
                // Clicks 5 pixels inside the button's top-left corner.
                if (cancel) UserInput.click(mc, countdown.getX() + 5, countdown.getY() + 5);
                Host.tick(21);
                // A cancelled countdown leaves the disconnected screen in place; otherwise the
                // reconnect has opened the connect screen.
                assertEquals(cancel ? DisconnectedScreen.class : ConnectScreen.class, mc.screen.getClass());
            }
        } finally {
            reconnect.enabled = was;
            reconnect.o.val = seconds;
        }
    }

    @Test // job 129: the last server, which the account switch hands on, is written on joining it
    void joiningAServerWritesItAsTheLastServer() throws Exception {
        // The address has spaces around it, and the file must hold it trimmed.
        Host.joinWorld(server("Lobby", " lobby.example:25565 "));
        assertEquals("lobby.example:25565", Files.readString(LAST));
        // A single-player join has no server entry, so it must leave the file unchanged.
        Host.joinWorld();   // single-player has no server entry: the file stays
        assertEquals("lobby.example:25565", Files.readString(LAST));
    }

    /** The join notice is set in small caps, whose table is blank: the set is applied before it. */
    @Test // job 135
    void profileBoundOnTheServerIsAppliedOnJoiningItAndUndoneOnLeaving() throws Exception {
        Minecraft mc = Host.start();
        Path file = DIR.resolve("noway-profiles.json");
        byte[] was = read(file);
        String current = Profiles.current;
        // The runnable from keepModules runs last in the finally block to restore the module
        // states changed here.
        Runnable modules = SettingsJobsTest.keepModules();
        Modules.Module fish = Modules.byId("autofish");
        ServerData play = server("Play", "Play.Example.org:25565");
        // n is the index the new profile takes, since saving appends it to ALL.
        int n = Profiles.ALL.size();
        try {
            Host.joinWorld(play);
            fish.enabled = true;
            ProfilesScreen screen = new ProfilesScreen(null);
            mc.setScreen(screen);
            // Recomputes the profiles panel's layout: at most 340 by 280, keeping 8 pixels free on
            // each side, centred; e.g. a 427 by 240 screen gives 340 by 224 at (43, 8).
            int pw = Math.min(screen.width - 16, 340), ph = Math.min(screen.height - 16, 280);
            int px = (screen.width - pw) / 2, py = (screen.height - ph) / 2;
            UserInput.click(mc, px + 20, py + 40);   // "+ Save my modules as new profile"
            // The x and y follow the panel's row layout for row n; the added 5s land inside the
            // button rather than on its edge.
            UserInput.click(mc, px + pw - 14 - 3 * 48 + 4 + 5, py + 66 + n * 34 + 6 + 5);   // "Bind" on its row
            // Binding stores the host in lower case without its port.
            assertEquals(List.of("play.example.org"), Profiles.ALL.get(n).servers);
            mc.setScreen(null);
            // Leaving for single-player and turning autofish off sets up the state the bound
            // profile must change on the next join.
            Host.joinWorld();
            fish.enabled = false;

            try {
                Host.joinWorld(play);
            } catch (StringIndexOutOfBoundsException blank) {
                // the join notice
            }
            // Rejoining the bound server applied the profile: autofish is on again and the profile
            // is current.
            assertTrue(fish.enabled);
            assertEquals(Profiles.ALL.get(n).name, Profiles.current);
            Host.joinWorld();
            // Leaving undoes it: autofish is back to its state before the join and no profile is
            // current.
            assertFalse(fish.enabled);
            assertNull(Profiles.current);
        } finally {
            mc.setScreen(null);
            // Deletes the profile only if it was created, so a missed click does not remove an
            // existing profile.
            if (Profiles.ALL.size() > n) Profiles.delete(Profiles.ALL.get(n).name);
            Profiles.current = current;
            restore(file, was);
            modules.run();
        }
    }

    /** The lock list is downloaded from a fixed host (not reached here) into a cache the next start reads. */
    @Test // job 143: the list's lock on joining; the server's own message still wins
    void lockListedForTheParentDomainTurnsTheModuleOffOnJoining() throws Exception {
        Minecraft mc = Host.start();
        Path file = DIR.resolve("noway-serverlocks.json");
        byte[] was = read(file);
        // load is private, so it is called by reflection to reread the cache file whenever the
        // test needs.
        Method load = ServerLocks.class.getDeclaredMethod("load");
        load.setAccessible(true);
        try {
            // The cache names the parent domain in mixed case; the join below, to a subdomain,
            // must still match it.
            Files.writeString(file, "{\"servers\":{\"Locked.Example.net\":[\"zoom\"]}}");
            load.invoke(null);   // as the start reads the cache
            Host.joinWorld(server("Locked", "mc.locked.example.net:25565"));
            // blocked gives the reason text, built from the module's name and the joined host
            // without its port.
            assertEquals(Modules.byId("zoom").name + " is disabled on mc.locked.example.net", Modules.blocked("zoom"));
            assertFalse(Modules.byId("zoom").active());
            // A lock payload from the server replaces the list's reason with the server's own
            // text.
            mc.getConnection().handleCustomPayload(new ClientboundCustomPayloadPacket(
                    new ServerLocks.LockPayload("{\"zoom\":\"no zoom here\"}")));
            assertEquals("no zoom here", Modules.blocked("zoom"));
            Host.joinWorld();
            // Leaving the server clears the block.
            assertNull(Modules.blocked("zoom"));
        } finally {
            // Writing an empty object and loading it clears the locks in memory. The original file
            // is then put back and loaded, so no lock from this test remains even when the file
            // did not exist before.
            Files.writeString(file, "{}");
            load.invoke(null);
            restore(file, was);
            load.invoke(null);
        }
    }

    @Test // job 31
    void sidebarIsDrawnInTheMovableBoxWithItsNumbersAndBackgroundAsSet() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module box = Modules.byId(ScoreboardBox.ID);
        // A copy of all the box's options, made with copyFrom, lets the finally block restore
        // position, background and flags together.
        Modules.Opts was = new Modules.Opts();
        was.copyFrom(box.o);
        boolean on = box.enabled;
        // What the server's scoreboard packets set up.
        Scoreboard board = mc.level.getScoreboard();
        // Two scores, 5 and 12, give a known order and a number to look for in the drawn text.
        Objective kills = board.addObjective("kills", Component.literal("Kills"), null);
        board.setDisplayObjective(DisplaySlot.SIDEBAR, kills);
        board.getOrCreatePlayerScore(() -> "Alex", kills).value(5);
        board.getOrCreatePlayerScore(() -> "Bea", kills).value(12);
        int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
        try {
            box.enabled = true;
            box.o.x = 100;   // the box's own place: where the game has its sidebar
            box.o.y = 50;
            box.o.bg = 40;   // the game's background
            Drawn hud = Drawn.hud(mc);
            // bounds gives x, y, width and height. The box must end one pixel short of the
            // screen's right edge, and the title must be drawn one pixel below its top.
            int[] b = Modules.bounds(box, mc, sw, sh);
            assertEquals(sw - 1, b[0] + b[2]);
            assertEquals(b[1] + 1, hud.at("Kills").y, 1e-3);
            // The higher score comes first, so the 12 row is drawn above the 5 row.
            assertTrue(hud.at("Bea").y < hud.at("Alex").y);
            assertTrue(hud.strings().contains("12"));
            // With bg 40 the game's background colour at opacity 0.8 must not be drawn; with bg
            // 80, below, it must be.
            assertFalse(hud.colours().contains(mc.options.getBackgroundColor(0.8f)));

            box.o.x = 0;
            box.o.y = 0;
            box.o.flags.put("numbers", true);
            box.o.bg = 80;   // twice as dark
            hud = Drawn.hud(mc);
            // Placed at 0,0, the title is drawn at (2, 1) inside the box.
            assertEquals(new Vector2f(2, 1), hud.at("Kills"));
            // Setting the numbers flag to true hides the score column, so 12 is no longer drawn.
            assertFalse(hud.strings().contains("12"));
            assertTrue(hud.colours().contains(mc.options.getBackgroundColor(0.8f)), hud.colours().toString());
        } finally {
            box.o.copyFrom(was);
            box.enabled = on;
            // Clears the sidebar slot so the objective is not drawn during later tests.
            board.setDisplayObjective(DisplaySlot.SIDEBAR, null);
        }
    }
}
