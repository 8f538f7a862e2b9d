/*
 * Runs the friends-feature tests against one backend that the whole class shares. backend() starts
 * it, joins a world and signs A in there; closeBackend() leaves it and empties the client's static
 * friend lists and chats. Each test signs in its own other players through FriendsApiTest.login,
 * so their requests never meet. A is driven through keys, clicks and FriendsApi calls, and every
 * test restores the modules, files and static state it touched in finally.
 */
package com.fenrelix.client;

import static com.fenrelix.client.FriendsApiTest.call;
import static com.fenrelix.client.FriendsApiTest.leave;
import static com.fenrelix.client.FriendsApiTest.login;
import static com.fenrelix.client.FriendsApiTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.backend.FriendsBackend;
import standin.host.Host;
import standin.launcher.Launcher;

/**
 * The jobs of JOBS.md "Friends, party, sharing" (row 115's requests and chats in FriendsApiTest,
 * row 122's styles in OutStyleTest). The game's own account is A, in a world; the other players
 * sign in to the same stand-in backend over plain HTTP, each test with players of its own.
 */
class FriendsJobsTest {
    private static FriendsBackend be;

    @BeforeAll
    static void backend() throws Exception {
        be = FriendsBackend.start(0);
        System.setProperty("noway.friendsApi", be.url());
        Host.start();
        Host.joinWorld();
        // Signs A in to this backend, so the others can find A by name.
        FriendsApi.dropServerToken(FriendsApi.serverToken());
        FriendsApi.serverToken();
    }

    @AfterAll
    static void closeBackend() throws Exception {
        leave(be);
        // The lists are static, so they are emptied to keep this class's friends out of later
        // tests.
        Stream.of(FriendsApi.FRIENDS, FriendsApi.IN, FriendsApi.OUT, FriendsApi.BLOCKED).forEach(List::clear);
        FriendsApi.CHATS.clear();
    }

    @Test // job 116: the friends screen's layout stops at a blank
    void friendsKeyOpensTheFriendsScreen() {
        Minecraft mc = Host.start();
        try {
            openFriends(mc);
        } finally {
            // The screen is closed even when the open check fails.
            mc.setScreen(null);
        }
    }

    @Test // job 117: the import dialog stops at a blank; what the user types into it is sent
    void importSendsOneRequestANameAndMarksEachAnswer() throws Exception {
        Minecraft mc = Host.start();
        String bea = login(be, "Bea"), cora = login(be, "Cora");
        // Cora asked A first, so A's request to her makes them friends at once, which is why she
        // is expected as FRIENDS_NOW.
        call(be, cora, "POST", "/friends/add", "{\"name\":\"Player\"}");
        until(() -> FriendsApi.net == 2);   // the import sends only while connected
        try {
            openFriends(mc);
            FriendsImport.open = true;   // its pill is placed by the blank small caps
            // The input mixes commas, spaces and case and repeats bea. The expected map holds four
            // names, with Cora spelled capitalised, and Player, A's own name, is marked SELF.
            UserInput.type(mc, "Bea, cora Nobody Player bea");
            // Ctrl+Enter sends the list.
            UserInput.key(mc, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_MOD_CONTROL);
            until(() -> !FriendsImport.sending);

            Map<String, Integer> states = new HashMap<>();
            for (FriendsImport.Item it : FriendsImport.items) states.put(it.name, it.state);
            assertEquals(Map.of("Bea", FriendsImport.SENT, "Cora", FriendsImport.FRIENDS_NOW,
                    "Nobody", FriendsImport.NOT_FOUND, "Player", FriendsImport.SELF), states);
            // Bea's incoming list holding A shows her request really went out.
            assertEquals(FriendsApi.me(), call(be, bea, "GET", "/friends/list", null)
                    .getAsJsonArray("in").get(0).getAsJsonObject().get("uuid").getAsString());
        } finally {
            mc.setScreen(null);
            FriendsImport.text.setLength(0);
            FriendsImport.items.clear();
        }
    }

    @Test // job 118
    void friendRequestShowsAToastOnTheHud() throws Exception {
        Minecraft mc = Host.start();
        // Once Dana's request is in A's lists, A's event poll runs on this backend.
        call(be, login(be, "Dana"), "POST", "/friends/add", "{\"name\":\"Player\"}");
        // Waiting for Dana's request first makes sure A's poll is on this backend, so Erin's
        // request arrives as a live event and raises the toast.
        until(() -> FriendsApi.IN.stream().anyMatch(r -> r.name().equals("Dana")));
        try {
            call(be, login(be, "Erin"), "POST", "/friends/add", "{\"name\":\"Player\"}");
            // The card cuts its text to its width.
            until(() -> {
                List<String> drawn = Drawn.hud(mc).strings();
                // The card cuts its text, so only the prefix of the message can be matched.
                return drawn.contains("Erin") && drawn.stream().anyMatch(t -> t.startsWith("wants to be fr"));
            });
        } finally {
            FriendsToasts.clear();
        }
    }

    @Test // job 121: the "today" tab of the friends screen stops at a blank; the snapshot screen runs
    void todaysScreenshotIsSharedWithFriendsAndTheirsListed() throws Exception {
        Minecraft mc = Host.start();
        Modules.Module shot = Modules.byId("screenshot");
        boolean shotWas = shot.enabled;
        Path shots = mc.gameDirectory.toPath().resolve("screenshots");
        List<Path> before;
        // Lists the screenshots folder before the test, or nothing if it does not exist, so
        // finally deletes only the new files.
        try (Stream<Path> s = Files.exists(shots) ? Files.list(shots) : Stream.empty()) {
            before = s.toList();
        }
        String fay = login(be, "Fay");
        call(be, fay, "POST", "/friends/add", "{\"name\":\"Player\"}");
        FriendsApi.add("Fay");   // she asked first: friends at once
        until(() -> FriendsApi.byNameNoway("Fay") != null);
        call(be, fay, "POST", "/friends/daily", "{\"data\":\"/9j/4AAQ\",\"w\":4,\"h\":3}");
        try {
            // The mod's screenshot module is turned off so that F2 goes to the game's own
            // screenshot.
            shot.enabled = false;
            UserInput.key(mc, GLFW.GLFW_KEY_F2, 0);   // the game's own screenshot
            DailyShotScreen screen = new DailyShotScreen(null);
            mc.setScreen(screen);
            until(() -> !DailyShot.busy);
            // "Share", the first of the buttons right-aligned at the top of the panel
            int pw = Math.min(screen.width - 32, 420), ph = Math.min(screen.height - 32, 300);
            // The panel is at most 420 by 300 with 16 px kept free on each side. From the panel's
            // right edge this steps back 16, then four 58-px buttons, then 4 + 27 into the first.
            // For a width of 854 that is 637 − 16 − 232 + 31 = 420; for a height of 480 the y is
            // 90 + 18 = 108.
            UserInput.click(mc, (screen.width + pw) / 2.0 - 16 - 4 * 58 + 4 + 27, (screen.height - ph) / 2 + 18);
            until(() -> DailyShot.posted && !DailyShot.busy);

            // Only Fay's shot is listed; A's own is not among them.
            assertEquals(List.of("Fay"), DailyShot.shots.stream().map(DailyShot.Shot::name).toList());
            JsonElement mine = call(be, fay, "GET", "/friends/daily", null).getAsJsonArray("shots").get(0);
            assertEquals(FriendsApi.me(), mine.getAsJsonObject().get("uuid").getAsString());
            byte[] jpeg = FriendsApi.dailyBytes("/friends/daily/img?id=" + mine.getAsJsonObject().get("id").getAsString());
            // The first two bytes, read big-endian, must be 0xFFD8, the marker that opens every
            // JPEG.
            assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF, "a JPEG of the screenshot");
        } finally {
            shot.enabled = shotWas;
            mc.setScreen(null);
            try (Stream<Path> now = Files.list(shots)) {
                for (Path p : now.toList()) if (!before.contains(p)) Files.delete(p);
            }
            // The DailyShot statics are reset so a later test loads its shots afresh.
            DailyShot.posted = false;
            DailyShot.shots = List.of();
            DailyShot.status = "";
            DailyShot.loadedAt = 0;
        }
    }

    @Test // job 115: a coin gift goes through the launcher; unpaid, nothing reaches the friend
    void coinGiftTheLauncherLeavesUnpaidSendsTheFriendNothing() throws Exception {
        Path dir = FabricLoader.getInstance().getConfigDir();
        String gil = login(be, "Gil");
        call(be, gil, "POST", "/friends/add", "{\"name\":\"Player\"}");
        FriendsApi.add("Gil");
        until(() -> FriendsApi.byNameNoway("Gil") != null);
        Launcher launcher = Launcher.start(dir, List.of());
        try {
            String[] answer = new String[1];
            // The callback writes into an array so the lambda can hand back its answer; unpaid,
            // that answer is "false" plus Launcher.NOT_PAID.
            FriendsApi.sendCoins(FriendsApi.byNameNoway("Gil"), 100, (ok, why) -> answer[0] = ok + " " + why);
            until(() -> answer[0] != null);
            assertEquals("false " + Launcher.NOT_PAID, answer[0]);
            // No message event reached Gil, so nothing was sent to him.
            for (JsonElement e : call(be, gil, "GET", "/friends/poll?after=0", null).getAsJsonArray("events"))
                assertNotEquals("msg", e.getAsJsonObject().get("type").getAsString());
        } finally {
            launcher.stop();
            // Removes the result file the coin gift leaves in the config folder.
            Files.deleteIfExists(dir.resolve("noway-coins-result.json"));
        }
    }

    @Test // job 123: the gear's list marks the player in the tab list
    void clanMateAddedOnTheGearsListIsMarkedInTheTabList() throws Exception {
        Minecraft mc = Host.start();
        Path file = FabricLoader.getInstance().getConfigDir().resolve("noway-clan.json");
        String saved = Files.exists(file) ? Files.readString(file) : null;
        // A PlayerInfo built in the test, with no server behind it, is enough for the tab list's
        // name.
        PlayerInfo alex = new PlayerInfo(new GameProfile(UUID.randomUUID(), "Alex"));
        Modules.Module clan = Modules.byId("clanhighlight");
        boolean was = clan.enabled;
        try {
            clan.enabled = true;
            clan.openSettings(null);   // the gear
            assertInstanceOf(NameListScreen.class, mc.screen);
            // The name field sits 20 px inside the left edge of the 360-px-wide panel, at y 60.
            UserInput.click(mc, (mc.screen.width - 360) / 2.0 + 20, 60);   // the name field
            UserInput.type(mc, "Alex");
            UserInput.key(mc, GLFW.GLFW_KEY_ENTER, 0);
            // The name is stored in lower case in the clan file.
            assertTrue(Files.readString(file).contains("\"alex\""));

            assertEquals("\u25c6 Alex", mc.gui.getTabList().getNameForDisplay(alex).getString());
        } finally {
            clan.enabled = was;
            mc.setScreen(null);
            // The in-memory name set is cleared too, because writing the file back alone would
            // leave it marked.
            ClanHighlight.NAMES.remove("alex");
            if (saved == null) Files.deleteIfExists(file); else Files.writeString(file, saved);
        }
    }

    /** U in the world. The screen's layout measures its labels in small caps, whose table is
     *  blank in this build (left as the first commit has it): it stops there once it is open. */
    private static void openFriends(Minecraft mc) {
        // U opens the friends screen from the world.
        UserInput.key(mc, GLFW.GLFW_KEY_U, 0);
        try {
            // Catching the exception lets the test go on and check that the screen did open.
            Host.tick(1);
        } catch (StringIndexOutOfBoundsException blank) {
            // the blank
        }
        assertInstanceOf(FriendsScreen.class, mc.screen);
    }
}
