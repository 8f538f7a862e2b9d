/*
 * Drives the pause menu's pills end to end against a running game client and a local friends
 * backend. One-time setup logs a second player, Bea, in over HTTP and makes her a friend of the
 * game's account. Each test then joins a world with the pause-menu module forced on. Tests reach
 * their screen through pill(), then check the gallery's file moves, hosting and joining through
 * the relay, and the daily shop's rotation. relay() and line() perform the relay's HTTP upgrade by
 * hand, so Bea's side runs without a second client. Shared client state such as module flags,
 * FriendsApi lists and statics is put back after use.
 */
package com.fenrelix.client;

import static com.fenrelix.client.FriendsApiTest.call;
import static com.fenrelix.client.FriendsApiTest.leave;
import static com.fenrelix.client.FriendsApiTest.login;
import static com.fenrelix.client.FriendsApiTest.until;
import static com.fenrelix.client.StartAndMenusJobsTest.upToTheBlank;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.server.IntegratedServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.backend.FriendsBackend;
import standin.host.Host;

/**
 * The jobs reached from the pills of the pause menu re-skin (JOBS.md 101, 120, 125), in a world
 * with the module on. The game's own account is A; Bea, A's friend on the stand-in backend, is
 * another client driven by plain HTTP and relay sockets.
 */
class PauseMenuJobsTest {
    /**
     * Started once for the whole class on port 0, so the system picks a free port; url() is read
     * afterwards to find it.
     */
    private static FriendsBackend be;
    /**
     * Bea's bearer token from login, sent with every HTTP call and relay tunnel made on her side.
     */
    private static String bea;
    private final Modules.Module pauseMenu = Modules.byId("pausemenu");
    /**
     * The module's flag from before each test, so restore() leaves the module as it found it.
     */
    private boolean was;

    @BeforeAll
    static void backend() throws Exception {
        be = FriendsBackend.start(0);
        // Set before Host.start and before any FriendsApi call, so the client talks to this
        // backend.
        System.setProperty("noway.friendsApi", be.url());
        Host.start();
        // Drops whatever token the client holds and fetches a new one, so the session used by the
        // rest of the setup comes from the backend just started.
        FriendsApi.dropServerToken(FriendsApi.serverToken());
        FriendsApi.serverToken();
        bea = login(be, "Bea");
        // Bea sends a request to "Player", the game's account. The client must poll it into IN
        // before it can be accepted, so each step waits on the previous one.
        call(be, bea, "POST", "/friends/add", "{\"name\":\"Player\"}");
        until(() -> FriendsApi.IN.stream().anyMatch(r -> r.name().equals("Bea")));
        FriendsApi.accept(FriendsApi.IN.stream().filter(r -> r.name().equals("Bea")).findFirst().orElseThrow());
        // Waiting until Bea resolves as a friend means no test looks her up before the acceptance
        // has landed; the invite test reads her key from this entry.
        until(() -> FriendsApi.byNameNoway("Bea") != null);
    }

    @AfterAll
    static void closeBackend() throws Exception {
        leave(be);
        // Clears the shared friend lists and chats, so later test classes in the same JVM do not
        // see Bea.
        Stream.of(FriendsApi.FRIENDS, FriendsApi.IN, FriendsApi.OUT, FriendsApi.BLOCKED).forEach(List::clear);
        FriendsApi.CHATS.clear();
    }

    @BeforeEach
    void world() {
        Host.joinWorld();
        was = pauseMenu.enabled;
        // Forced on regardless of the saved setting, because pill() relies on the re-skinned
        // menu's layout.
        pauseMenu.enabled = true;
    }

    @AfterEach
    void restore() {
        pauseMenu.enabled = was;
        // Closing every screen keeps the next test's first Escape from landing on a leftover
        // screen.
        Minecraft.getInstance().setScreen(null);
    }

    @Test // job 101: the gallery draws its labels in small caps (blank); a frame takes the folder's
          // listing in before it, the keys act without drawing
    void screenshotsPillOpensTheGalleryWhereDeletePressedTwiceMovesTheShotToTheTrash() throws Exception {
        Minecraft mc = Host.start();
        Path dir = mc.gameDirectory.toPath().resolve("screenshots"), trash = dir.resolve(".trash");
        Path older = dir.resolve("noway-test-a.png"), newer = dir.resolve("noway-test-b.png");
        // A file of newer's name already sits in the trash, so the move must choose another name;
        // the test expects the suffix "_2".
        Path earlier = trash.resolve("noway-test-b.png"), moved = trash.resolve("noway-test-b_2.png");
        // Remembered so that finally removes only the directories this test created.
        boolean hadDir = Files.isDirectory(dir), hadTrash = Files.isDirectory(trash);
        try {
            Files.createDirectories(trash);
            Files.writeString(earlier, "an earlier shot of the same name");
            for (Path p : List.of(older, newer)) Files.writeString(p, "png");
            // Newer than any other shot in the folder: the gallery lists the newest first.
            older.toFile().setLastModified(System.currentTimeMillis() + 60_000);
            // Two minutes ahead puts newer before older, so Enter opens newer first.
            newer.toFile().setLastModified(System.currentTimeMillis() + 120_000);

            PauseScreen pause = pill(mc, "Screenshots");
            ScreenshotsScreen gallery = assertInstanceOf(ScreenshotsScreen.class, mc.screen);
            ((CompletableFuture<?>) field(gallery, "listing")).join();
            upToTheBlank(Host::frame);
            UserInput.key(mc, GLFW.GLFW_KEY_ENTER, 0);    // the first shot, full size
            UserInput.key(mc, GLFW.GLFW_KEY_DELETE, 0);   // "sure?"
            // The first Delete only asks for confirmation, so the file must still be there.
            assertTrue(Files.exists(newer));
            UserInput.key(mc, GLFW.GLFW_KEY_DELETE, 0);
            assertFalse(Files.exists(newer));
            // The moved copy keeps its content, and the earlier trash file is left untouched: a
            // name clash adds a suffix rather than overwriting.
            assertEquals("png", Files.readString(moved));
            assertEquals("an earlier shot of the same name", Files.readString(earlier));
            UserInput.key(mc, GLFW.GLFW_KEY_DELETE, 0);   // the next shot in its place needs its own two
            // One press on the shot that took its place only asks again, so older survives.
            assertTrue(Files.exists(older));

            UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);   // back to the grid
            upToTheBlank(() -> UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0));
            // The same PauseScreen instance comes back, not a new one.
            assertSame(pause, mc.screen);
        } finally {
            // Files are deleted before the directories, so each directory is empty by the time it
            // is removed.
            for (Path p : List.of(older, newer, earlier, moved)) Files.deleteIfExists(p);
            if (!hadTrash) Files.deleteIfExists(trash);
            if (!hadDir) Files.deleteIfExists(dir);
        }
    }

    @Test // job 120: hosting; the friends screen the pill opens after it stops at a blank
    void hostWorldPillOpensTheWorldThroughTheRelayToAFriendWithItsCode() throws Exception {
        Minecraft mc = Host.start();
        try {
            pill(mc, "Host World");
            assertInstanceOf(FriendsScreen.class, mc.screen);
            // Closing the friends screen leaves the world running, so the server's published state
            // can be read.
            mc.setScreen(null);
            IntegratedServer server = mc.getSingleplayerServer();
            assertTrue(server.isPublished());
            // The world's LAN port, where the game's server listens.
            try (ServerSocket lan = new ServerSocket(server.getPort(), 1, InetAddress.getLoopbackAddress())) {
                lan.setSoTimeout(10_000);
                // The share code appears asynchronously once hosting through the relay has
                // registered.
                until(() -> WorldShare.code != null);
                // Bea joins as a guest with the code. The relay then opens a connection to the LAN
                // port. "hello" read on the game side shows that the two ends are piped together.
                try (Socket guest = relay(bea, "/relay/join?code=" + WorldShare.code); Socket game = lan.accept()) {
                    guest.getOutputStream().write("hello".getBytes(StandardCharsets.US_ASCII));
                    assertEquals("hello", new String(game.getInputStream().readNBytes(5), StandardCharsets.US_ASCII));
                }
            }
        } finally {
            // Stops hosting and clears toasts, so later tests start with no world shared and no
            // pending notices.
            WorldShare.stopHost("test");
            FriendsToasts.clear();
        }
    }

    @Test // job 120: joining a friend's world from their invite in the chat
    void friendsInviteArmsTheJoinKeyWhichConnectsTheGameThroughTheRelay() throws Exception {
        Minecraft mc = Host.start();
        Modules.Module vortex = Modules.byId("loadingvortex");
        boolean vortexWas = vortex.enabled;
        FriendsApi.Friend friend = FriendsApi.byNameNoway("Bea");
        try (Socket host = relay(bea, "/relay/host")) {
            // The first line the relay sends a host is "CODE " followed by the code; the prefix is
            // cut off.
            String code = line(host).substring("CODE ".length());
            // The invite is a chat message whose text wraps the code in a [noway-world:...]
            // marker. The test then waits until the client's chat with Bea holds it.
            call(be, bea, "POST", "/friends/send",
                    "{\"to\":\"" + FriendsApi.me() + "\",\"text\":\"[noway-world:" + code + "]\"}");
            until(() -> FriendsApi.chat(friend.key).msgs.stream().anyMatch(m -> m.text.contains(code)));

            UserInput.key(mc, GLFW.GLFW_KEY_J, 0);
            Host.tick(1);
            // After one tick the J key has already left the world and shows the connect screen.
            assertNull(mc.level);
            assertInstanceOf(ConnectScreen.class, mc.screen);
            vortex.enabled = false;   // the screen's own text, which the vortex covers
            String address = Drawn.screen(mc, 0, 0).strings().stream().filter(t -> t.startsWith("127.0.0.1:")).findFirst().orElseThrow();
            // The game connects there; the relay hands the connection to the host.
            try (Socket game = new Socket("127.0.0.1", Integer.parseInt(address.substring(10)))) {
                game.getOutputStream().write("hello".getBytes(StandardCharsets.US_ASCII));
                // The relay tells the host tunnel about the new guest as "OPEN <sid>".
                // substring(5) yields the sid, and the host opens a data tunnel with it to receive
                // the guest's bytes.
                String open = line(host);
                assertTrue(open.startsWith("OPEN "), open);
                try (Socket data = relay(bea, "/relay/data?sid=" + open.substring(5))) {
                    assertEquals("hello", new String(data.getInputStream().readNBytes(5), StandardCharsets.US_ASCII));
                }
            }
        } finally {
            vortex.enabled = vortexWas;
            WorldShare.stopGuest();
            WorldShare.received(null, null);   // the J key copies coordinates again
            FriendsToasts.clear();
        }
    }

    @Test // job 125: the shop draws in small caps (blank); the offer under it rolls over at 00:00 UTC
    void shopPillShowsTodaysOfferAndTomorrowsLeavesOutTheCosmeticsAndCapeShownLast() throws Exception {
        Minecraft mc = Host.start();
        // devDays shifts the shop's idea of today; it is saved so finally can undo the increment
        // below.
        int days = DailyShop.devDays;
        try {
            pill(mc, "Shop");
            DailyShopScreen shop = assertInstanceOf(DailyShopScreen.class, mc.screen);
            DailyShop.Offer today = (DailyShop.Offer) field(shop, "offer");
            // The offer read from the open screen is for the current day by the wall clock.
            assertEquals(DailyShop.epochDay(System.currentTimeMillis()), today.epochDay());
            DailyShop.devDays++;   // past midnight, with the shop still open
            Host.tick(10);         // it looks at the clock every tenth tick
            DailyShop.Offer next = (DailyShop.Offer) field(shop, "offer");
            assertEquals(today.epochDay() + 1, next.epochDay());
            // The 8 paid emotes fit in the 12 slots: all of them, every day.
            assertEquals(8, next.emotes().size());
            assertEquals(today.emotes(), next.emotes());
            // 7 cosmetics and 6 capes for 5 slots each: the last 2 cosmetics and the last cape of
            // yesterday sit today out.
            assertEquals(5, next.cosmetics().size());
            // subList(3, 5) is indices 3 and 4, the last two of yesterday's five cosmetics;
            // neither may appear today.
            assertTrue(Collections.disjoint(today.cosmetics().subList(3, 5), next.cosmetics()));
            assertEquals(5, next.capes().size());
            // Index 4 is yesterday's last cape.
            assertFalse(next.capes().contains(today.capes().get(4)));
        } finally {
            DailyShop.devDays = days;
        }
    }

    @Test // job 125: limited items on their sale days fill at most half the slots, and no regular
          // item comes twice within a cycle
    void limitedItemsTakeAtMostHalfTheSlotsAndACycleRepeatsNoRegularItem() {
        // Thirty items with "r" ids and sixty with "l" ids; the checks tell them apart only
        // through limited().
        List<DailyShop.Item> pool = new ArrayList<>();
        for (int i = 0; i < 30; i++) pool.add(DailyShop.item(DailyShop.EMOTE, "r" + i, "r" + i, "R", 100));
        for (int i = 0; i < 60; i++) pool.add(DailyShop.item(DailyShop.EMOTE, "l" + i, "l" + i, "L", 18_000));
        long first = LocalDate.of(2025, 3, 1).toEpochDay();
        List<DailyShop.Item> before = List.of();
        // Thirty-one consecutive days, enough for many two-day cycles and many limited sale days.
        for (long day = first; day < first + 31; day++) {
            long d = day;
            List<DailyShop.Item> offer = DailyShop.pick("a", day, DailyShop.EMOTE, pool, 12);
            long onSale = pool.stream().filter(i -> i.limited() && DailyShop.limitedToday(i.id(), d)).count();
            List<DailyShop.Item> limited = offer.stream().filter(DailyShop.Item::limited).toList();
            // At most half the 12 slots go to limited items, fewer only when fewer are on sale.
            // With 4 on sale the offer holds 4 limited items; with 9 on sale, 6.
            assertEquals(Math.min(6, onSale), limited.size(), "day " + day);
            assertTrue(limited.stream().allMatch(i -> DailyShop.limitedToday(i.id(), d)));
            // Twelve distinct items: the pick never fills two slots with the same item.
            assertEquals(12, offer.stream().distinct().count());
            // 30 regular items at 12 a day: a cycle of two days.
            List<DailyShop.Item> regular = offer.stream().filter(i -> !i.limited()).toList();
            // An odd day is the second half of a cycle that began on the even day before, so the
            // two days' regular items must not overlap. If the first day is odd, before is still
            // empty and the check passes.
            if (Math.floorMod(day, 2) == 1) assertTrue(Collections.disjoint(before, regular), "day " + day);
            before = regular;
        }
    }

    /** Esc in the world, then Enter on the pill with the label. The pills' layout measures their
     *  labels in small caps (blank), so they all stay at the top left, where the keyboard's focus
     *  reaches each of them. */
    private static PauseScreen pill(Minecraft mc, String label) {
        upToTheBlank(() -> UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0));
        PauseScreen pause = assertInstanceOf(PauseScreen.class, mc.screen);
        // Puts keyboard focus on the widget whose label matches exactly; orElseThrow fails the
        // test if no pill carries that label.
        pause.setFocused(Screens.getWidgets(pause).stream()
                .filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow());
        upToTheBlank(() -> UserInput.key(mc, GLFW.GLFW_KEY_ENTER, 0));
        // Returned so callers can check that leaving their screen comes back to this same pause
        // screen.
        return pause;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A relay tunnel of another player's client, upgraded as the mod's own are. */
    private static Socket relay(String token, String path) throws IOException {
        URI u = URI.create(be.url());
        Socket s = new Socket(u.getHost(), u.getPort());
        s.setSoTimeout(10_000);
        // A hand-written HTTP/1.1 upgrade request that carries Bea's token as a bearer header.
        s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: " + u.getHost() + "\r\nAuthorization: Bearer "
                + token + "\r\nUpgrade: noway-relay\r\nConnection: Upgrade\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        // The status line comes first, then headers up to the blank line. After a 101 response the
        // socket carries raw relay traffic.
        String status = line(s);
        while (!line(s).isEmpty()) { }
        assertTrue(status.contains(" 101 "), status);
        return s;
    }

    private static String line(Socket s) throws IOException {
        StringBuilder b = new StringBuilder();
        // Reads one byte at a time up to a newline or end of stream and drops carriage returns.
        // Each byte becomes one char, so only ASCII survives intact. At end of stream it returns
        // what it has, possibly "".
        for (int c; (c = s.getInputStream().read()) >= 0 && c != '\n'; ) if (c != '\r') b.append((char) c);
        return b.toString();
    }
}
