/*
 * Checks the emote, wardrobe and cape shops, the account switch, the AFK workers, the module
 * catalog and two sell screens against a Launcher that shares the config folder with the client.
 * Each test records the config files it will touch with keep, starts a Launcher where one is
 * needed and seeds its wallet with testWallet. It drives the screen with UserInput at positions
 * from the screen's private layout methods, called through at. Answers that arrive by file polling
 * are awaited with tickUntil. The AfterEach restore stops the launcher, closes any screen and
 * writes back or deletes every kept file; private screen fields are read with
 * LauncherFilesTest.field.
 */
package com.fenrelix.client;

import static com.fenrelix.client.LauncherFilesTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;
import standin.launcher.Launcher;

/**
 * Shops and launcher (JOBS.md 124-133): the emote, wardrobe and cape shops, the account switch and
 * the AFK workers, talking to the stand-in launcher through the config folder. The launcher answers
 * every purchase unpaid; only its testWallet puts coins or items into a wallet.
 */
class ShopsJobsTest {
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();
    /**
     * The emote file, compared whole before and after a purchase to show an unpaid answer left it
     * unchanged.
     */
    private static final Path WALLET = DIR.resolve("noway-emotes.json");

    /**
     * Set only by tests that start a launcher; restore stops it when it is not null.
     */
    private Launcher launcher;
    /** Config files as they were before the test (null: absent), put back after it. */
    private final Map<Path, String> kept = new LinkedHashMap<>();

    /**
     * Must run before the files change. Null marks a file that was absent. JUnit makes a new
     * instance for each test, so the map starts empty every time.
     */
    private void keep(String... names) throws Exception {
        for (String n : names) {
            Path p = DIR.resolve(n);
            kept.put(p, Files.exists(p) ? Files.readString(p) : null);
        }
    }

    @AfterEach
    void restore() throws Exception {
        // The launcher is stopped before the files are put back.
        if (launcher != null) launcher.stop();
        Host.start().setScreen(null);
        for (var e : kept.entrySet()) {
            // A file absent before the test is deleted; any other is rewritten with its old text.
            if (e.getValue() == null) Files.deleteIfExists(e.getKey());
            else Files.writeString(e.getKey(), e.getValue());
        }
    }

    /** Calls one of the screen's own layout methods (card, pill and rail positions). */
    static int at(Object screen, String method, int... args) throws Exception {
        // Every parameter is int. getDeclaredMethod finds only methods declared on the screen's
        // own class, not inherited ones.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, int.class);
        Method m = screen.getClass().getDeclaredMethod(method, types);
        m.setAccessible(true);
        // The ints are boxed into an Object array for invoke, and the result is unboxed to int.
        return (int) m.invoke(screen, Arrays.stream(args).boxed().toArray());
    }

    private static void clickCard(Minecraft mc, Screen s, int i) throws Exception {
        // 6 pixels in from the card's top-left corner.
        UserInput.click(mc, at(s, "cardX", i) + 6, at(s, "cardY", i) + 6);
    }

    private static void clickPill(Minecraft mc, Screen s) throws Exception {
        // 4 pixels right and 8 down from the pill's corner.
        UserInput.click(mc, at(s, "pillX") + 4, at(s, "pillY") + 8);
    }

    private static Button button(Screen s, String label) {
        // First Button whose label matches exactly, or null; tests use the null to show a button
        // is gone.
        return s.children().stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals(label))
                .map(w -> (Button) w).findFirst().orElse(null);
    }

    private static void press(Minecraft mc, AbstractWidget w) {
        // Clicks the widget's exact centre, using halves as doubles.
        UserInput.click(mc, w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    /** Runs game ticks until the condition holds (the launcher and the screens poll their files). */
    private static void tickUntil(BooleanSupplier done, String what) throws InterruptedException {
        // The deadline is 5 seconds; each pass ticks once and sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Host.tick(1);
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails with the given message.
        assertTrue(done.getAsBoolean(), what);
    }

    /** The emote shop, opened as its top-bar icon does (the menu itself stops at a blank), narrowed by the search box. */
    private static EmoteShopScreen shop(Minecraft mc, String query) throws Exception {
        EmoteShopScreen shop = new EmoteShopScreen(null);
        mc.setScreen(shop);
        AbstractWidget search = (AbstractWidget) field(shop, "search");
        // The search field is pressed to focus it before typing.
        press(mc, search);
        UserInput.type(mc, query);
        return shop;
    }

    // job 124, 128
    @Test
    void emoteShopBuyGoesToTheLauncherAndComesBackUnpaid() throws Exception {
        Minecraft mc = Host.start();
        keep("noway-emotes.json", "noway-buy-result.json", "noway-shop-seen.txt");
        Emotes.Def matrix = Emotes.byId("matrix");
        launcher = Launcher.start(DIR, List.of());
        launcher.testWallet(Emotes.coins(matrix));   // exactly enough, so the BUY button sends the request
        // Wallet text before the purchase.
        String wallet = Files.readString(WALLET);

        EmoteShopScreen shop = shop(mc, "matrix");
        // Card 0 is the first result left by the search.
        clickCard(mc, shop, 0);
        clickPill(mc, shop);
        // A pending id shows the request was sent, before any answer is read.
        assertEquals("matrix", field(shop, "pendingId"), "the purchase went out");
        tickUntil(() -> statusOf(shop) != null, "the launcher's answer reached the shop");
        assertEquals(Launcher.NOT_PAID, statusOf(shop));
        assertFalse((boolean) field(shop, "statusOk"));
        assertEquals(wallet, Files.readString(WALLET));
        // An unpaid answer must not add the emote to what is owned.
        assertFalse(Emotes.ownedIds().contains("matrix"));
    }

    /**
     * Wraps the reflective exception in an AssertionError so this can be called inside a
     * BooleanSupplier lambda, which cannot throw checked exceptions.
     */
    private static String statusOf(Screen s) {
        try {
            return (String) field(s, "statusText");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // job 124: an owned emote dragged onto the wheel, then played with Enter
    @Test
    void ownedEmoteIsDraggedOntoTheWheelAndPlayed() throws Exception {
        Minecraft mc = Host.start();
        Host.joinWorld();
        keep("noway-emote-slots.json", "noway-shop-seen.txt");
        try {
            EmoteShopScreen shop = shop(mc, "wave");   // free, so everyone owns it
            int x = at(shop, "cardX", 0) + 6, y = at(shop, "cardY", 0) + 6;
            UserInput.move(mc, x, y);
            // Pressed and held; the release comes only over the target slot.
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);
            UserInput.move(mc, x + 10, y);   // past five pixels: the slot board folds out
            WheelSlotPicker picker = (WheelSlotPicker) field(shop, "picker");
            assertTrue(picker.isOpen());
            // Scans every pixel column by column for the first point where nodeAt gives slot 3; if
            // none is found, node stays null and the next line throws.
            int[] node = null;
            for (int px = 0; px < shop.width && node == null; px++)
                for (int py = 0; py < shop.height && node == null; py++)
                    if (picker.nodeAt(px, py) == 3) node = new int[] {px, py};
            UserInput.move(mc, node[0], node[1]);
            // Releasing over the node drops the emote into slot 3.
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);
            assertEquals("wave", EmoteSlots.layout().get(3).id);

            UserInput.key(mc, GLFW.GLFW_KEY_ENTER, 0);
            assertNull(mc.screen, "the shop closes for the emote");
            assertEquals("wave", Emotes.current.id);
        } finally {
            // Any playing emote is stopped even when an assertion fails.
            Emotes.stop();
        }
    }

    // job 124: a wardrobe item the wallet holds is worn and taken off from the shop
    @Test
    void ownedWardrobeItemIsWornAndTakenOff() throws Exception {
        Minecraft mc = Host.start();
        keep("noway-emotes.json", "noway-shop-seen.txt", "noway-style.json");
        // A copy of the player's style, saved back in finally.
        OutStyle before = OutStyle.self().copy();
        try {
            launcher = Launcher.start(DIR, List.of());
            // No coins, but the wallet holds the item, so the pill wears it instead of buying.
            launcher.testWallet(0, "wings_bat");
            EmoteShopScreen shop = shop(mc, "wings_bat");
            clickCard(mc, shop, 0);
            clickPill(mc, shop);
            assertEquals("wings_bat", OutStyle.self().back);
            // The same pill takes the item off again.
            clickPill(mc, shop);
            assertEquals("none", OutStyle.self().back);
        } finally {
            OutStyle.saveSelf(before);
        }
    }

    // job 126: the rail's "capes" door, a cape bought unpaid, an owned cape worn and taken off
    @Test
    void capeShopBuysUnpaidAndWearsAnOwnedCape() throws Exception {
        Minecraft mc = Host.start();
        keep("noway-emotes.json", "noway-buy-result.json", "noway-shop-seen.txt", "noway-anicape.json");
        String worn = AnimatedCape.selectedId();
        AnimatedCape.Def hero = AnimatedCape.byId("herobrine"), voidCape = AnimatedCape.byId("void");
        try {
            launcher = Launcher.start(DIR, List.of());
            // Exactly the herobrine cape's price in coins, plus ownership of the void cape.
            launcher.testWallet(hero.price(), voidCape.shopId());
            // An empty query keeps the shop unfiltered, so the side rail shows every category.
            EmoteShopScreen shop = shop(mc, "");
            // The capes row of the side rail opens the cape screen.
            UserInput.click(mc, at(shop, "sideX") + 4, at(shop, "catY", capesRow(shop)) + 4);
            CapeScreen capes = (CapeScreen) mc.screen;

            clickCard(mc, capes, 1 + AnimatedCape.all().indexOf(hero));   // card 0 is "none"
            clickPill(mc, capes);
            // The purchase is sent under the cape's shop id.
            assertEquals(hero.shopId(), field(capes, "pendingId"));
            tickUntil(() -> statusOf(capes) != null, "the launcher's answer reached the cape shop");
            assertEquals(Launcher.NOT_PAID, statusOf(capes));
            assertFalse(Emotes.ownedIds().contains(hero.shopId()));

            clickCard(mc, capes, 1 + AnimatedCape.all().indexOf(voidCape));
            clickPill(mc, capes);
            // Pressing the pill on an owned cape wears it; pressing again leaves none selected,
            // which reads as null.
            assertEquals("void", AnimatedCape.selectedId());
            clickPill(mc, capes);
            assertNull(AnimatedCape.selectedId());
        } finally {
            AnimatedCape.select(worn);
        }
    }

    /**
     * cats is private, so it is called by reflection. indexOf gives -1 when no capes entry exists.
     */
    private static int capesRow(EmoteShopScreen shop) throws Exception {
        Method cats = EmoteShopScreen.class.getDeclaredMethod("cats");
        cats.setAccessible(true);
        return ((List<?>) cats.invoke(shop)).indexOf("capes");
    }

    // job 129: SWITCH twice hands the launcher the account and the last server, then the game quits
    @Test
    void switchHandsTheLauncherTheAccountAndTheLastServer() throws Exception {
        Minecraft mc = Host.start();
        keep("noway-accounts.json", "noway-lastserver.txt", "noway-switch.json");
        // A server joined in an earlier session, which the hand-off must carry.
        Files.writeString(DIR.resolve("noway-lastserver.txt"), "lobby.test");   // joined in an earlier session
        // The first account is the one playing; the second is the one to switch to.
        launcher = Launcher.start(DIR, List.of(
                new Launcher.Account(mc.getUser().getName(), mc.getUser().getProfileId().toString()),
                new Launcher.Account("Tobin", "069a79f4-44e9-4726-a5be-fca90e38aaf5")));
        AccountScreen screen = new AccountScreen(null);
        mc.setScreen(screen);
        launcher.stop();   // the open screen keeps its buttons; the hand-off file now stays to be read
        Path handoff = DIR.resolve("noway-switch.json");
        try {
            Button sw = button(screen, "SWITCH");   // Tobin's: the playing account has none
            press(mc, sw);
            // The first press only asks for confirmation; no hand-off file is written yet.
            assertEquals("RESTART?", sw.getMessage().getString());
            assertFalse(Files.exists(handoff));
            // The second press writes the hand-off and quits.
            press(mc, sw);
            JsonObject j = JsonParser.parseString(Files.readString(handoff)).getAsJsonObject();
            assertEquals("Tobin", j.get("name").getAsString());
            assertEquals("lobby.test", j.get("server").getAsString());
            assertFalse(mc.isRunning(), "the game quits for the relaunch");
        } finally {
            // running is private; setting it back to true keeps the client live for later tests.
            var running = Minecraft.class.getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(mc, true);
        }
    }

    // job 130: AFK starts a worker through the launcher, F9 shows its window, STOP AFK ends it
    @Test
    void afkWorkerStartsShowsOnF9AndStops() throws Exception {
        Minecraft mc = Host.start();
        Host.joinWorld();
        keep("noway-accounts.json");
        // One account, which the AFK button starts a worker for.
        launcher = Launcher.start(DIR, List.of(new Launcher.Account("Mirabel", "853c80ef3c3749fdaa49938b674adae6")));
        try {
            AccountScreen screen = new AccountScreen(null);
            mc.setScreen(screen);
            press(mc, button(screen, "AFK"));
            tickUntil(() -> button(screen, "STOP AFK") != null, "the row turns into a running job");
            assertNull(button(screen, "SWITCH"), "no switching into an account that runs a job");
            // The running set holds the account name in lower case.
            assertEquals(Set.of("mirabel"), AfkMode.running());

            mc.setScreen(null);
            // F9 is held across one tick before release, so the press is seen by a tick.
            UserInput.press(mc, GLFW.GLFW_KEY_F9, 0);
            Host.tick(1);
            UserInput.release(mc, GLFW.GLFW_KEY_F9, 0);
            assertTrue(AfkView.shown("Mirabel"), "F9 brings the worker's window up");

            mc.setScreen(screen);
            press(mc, button(screen, "STOP AFK"));
            tickUntil(() -> button(screen, "SWITCH") != null, "the job ends and SWITCH comes back");
            assertEquals(Set.of(), AfkMode.running());
        } finally {
            // The window is hidden again and AfkView.DIR removed, even when an assertion fails.
            AfkView.setShown("Mirabel", false);
            Files.deleteIfExists(AfkView.DIR);
        }
    }

    // job 131: the catalog the launcher reads is written at start, one entry a module
    @Test
    void moduleCatalogIsWrittenAtStart() throws Exception {
        Host.start();
        Path f = DIR.resolve("noway-modules.json");
        // The file must be no older than 2 seconds before the JVM started.
        assertTrue(Files.getLastModifiedTime(f).toMillis() >= ManagementFactory.getRuntimeMXBean().getStartTime() - 2000,
                "written by this start");
        JsonObject root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
        JsonArray mods = root.getAsJsonArray("modules");
        // The catalog lists the modules in the order of Modules.ALL; group is the parent's id, or
        // JSON null for a module with no parent.
        assertEquals(Modules.ALL.size(), mods.size());
        for (int i = 0; i < mods.size(); i++) {
            JsonObject o = mods.get(i).getAsJsonObject();
            Modules.Module m = Modules.ALL.get(i);
            assertEquals(m.name, o.get("name").getAsString());
            assertEquals(m.parent == null ? null : m.parent.id, o.get("group").isJsonNull() ? null : o.get("group").getAsString());
        }
        // The cats names must equal CATEGORIES without its first entry, in the same order.
        assertEquals(Arrays.asList(Modules.CATEGORIES).subList(1, Modules.CATEGORIES.length),
                root.getAsJsonArray("cats").asList().stream().map(c -> c.getAsJsonObject().get("name").getAsString()).toList());
    }

    // job 133: the minute test and price alarm screens, reached through the dev bridge only
    @Test
    void minuteTestStartsAndPriceAlarmIsAddedAndRemoved() throws Exception {
        Minecraft mc = Host.start();
        keep("noway-sellstats.json");
        try {
            DevBridgeJobsTest.dev("input on", "sellscreen");   // the scripted session would drop the typing
            Screen test = mc.screen;
            press(mc, (AbstractWidget) field(test, "name"));
            UserInput.type(mc, "cactus farm");
            // The label is matched in the same small-cap letters the screen draws.
            press(mc, button(test, "ꜱᴛᴀʀᴛ"));
            assertEquals("cactus farm", SellPack.testName);
            // Read right after the start, the time left is still above 0.9.
            assertTrue(SellPack.testLeft() > 0.9f, "the minute runs");

            DevBridgeJobsTest.dev("sellscreen alarm");
            Screen alarm = mc.screen;
            // Alarm count before adding, so the new one is expected at index n.
            int n = SellPack.ALARMS.size();
            press(mc, (AbstractWidget) field(alarm, "mat"));
            UserInput.type(mc, "diamond ore");
            press(mc, (AbstractWidget) field(alarm, "price"));
            UserInput.type(mc, "500");
            press(mc, button(alarm, "ᴀᴅᴅ"));
            // The typed name is stored in upper case with an underscore for the space.
            assertEquals("DIAMOND_ORE", SellPack.ALARMS.get(n)[0]);
            // The × buttons are taken in list order, so index n is expected to remove the alarm
            // just added.
            List<Button> crosses = mc.screen.children().stream()
                    .filter(w -> w instanceof Button b && b.getMessage().getString().equals("×")).map(w -> (Button) w).toList();
            press(mc, crosses.get(n));
            assertEquals(n, SellPack.ALARMS.size());
        } finally {
            // Clears the minute test's start and name so later tests see none running.
            SellPack.testStart = 0;
            SellPack.testName = "";
            DevBridgeJobsTest.endSession();
        }
    }
}
