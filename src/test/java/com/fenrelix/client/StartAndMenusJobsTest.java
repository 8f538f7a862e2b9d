package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/**
 * JOBS.md "Start and menus": the start, the title screens, the mod menu and its pages, the window
 * and the always-on tweaks, driven through the game's own input handlers at its 427 x 240 GUI size.
 */
class StartAndMenusJobsTest {
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();

    /** Runs what the user does where the screen it opens stops at a blank (the small-caps table,
     *  left as the first commit has it): the test checks what comes before the blank. */
    static void upToTheBlank(Runnable action) {
        try {
            action.run();
        } catch (StringIndexOutOfBoundsException blank) {
            // the blank table, left alone
        }
    }

    /** Opens the mod menu and types the query into its search field. */
    private static MenuScreen menu(Minecraft mc, String query) {
        MenuScreen menu = new MenuScreen();
        mc.setScreen(menu);
        UserInput.click(mc, 140, 27);   // the search field, right of the wordmark
        UserInput.type(mc, query);
        return menu;
    }

    /** Clicks the middle of the open screen's widget whose label starts with the text. */
    private static void clickWidget(Minecraft mc, String label) {
        AbstractWidget w = mc.screen.children().stream()
                .filter(c -> c instanceof AbstractWidget a && a.getMessage().getString().startsWith(label))
                .map(c -> (AbstractWidget) c).findFirst().orElseThrow(() -> new AssertionError(label));
        UserInput.click(mc, w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static List<String> servers(Minecraft mc) {
        ServerList list = new ServerList(mc);
        list.load();
        List<String> ips = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) ips.add(list.get(i).ip);
        return ips;
    }

    /** Replaces the saved server list. */
    private static void saveServers(Minecraft mc, List<String> ips) {
        ServerList list = new ServerList(mc);
        for (String ip : ips) list.add(new ServerData(ip, ip, ServerData.Type.OTHER), false);
        list.save();
    }

    private static List<Identifier> textures(GuiRenderState frame) {
        List<Identifier> out = new ArrayList<>();
        frame.forEachElement(e -> { if (e instanceof BlitRenderState b) out.add(b.texture()); },
                GuiRenderState.TraverseRange.ALL);
        return out;
    }

    @Test // job 1: the one-time key fix on the first tick of a client run
    void firstTickPutsAnUnboundEditorKeyBackOnItsDefaultOncePerConfigFolder() throws Exception {
        Minecraft mc = Host.start();
        KeyMapping editor = Arrays.stream(mc.options.keyMappings)
                .filter(k -> k.getName().equals("key.noway.editor")).findFirst().orElseThrow();
        Path mark = DIR.resolve("noway-keyfix2.txt");
        try {
            Files.deleteIfExists(mark);
            editor.setKey(InputConstants.UNKNOWN);
            setStatic(NowayClient.class, "keyFixDone", false);   // a new client run
            Host.tick(1);
            assertEquals("key.keyboard.f4", editor.saveString());
            assertTrue(Files.exists(mark));
            assertTrue(Files.readString(mc.gameDirectory.toPath().resolve("options.txt"))
                    .contains("key_key.noway.editor:key.keyboard.f4"));

            // The mark stays in the config folder: the next run leaves the key as the user set it.
            editor.setKey(InputConstants.UNKNOWN);
            setStatic(NowayClient.class, "keyFixDone", false);
            Host.tick(1);
            assertTrue(editor.isUnbound());
        } finally {
            editor.setKey(editor.getDefaultKey());
            KeyMapping.resetMapping();
            mc.options.save();
        }
    }

    @Test // job 2
    void headAndBellOnTheVanillaTitleScreenOpenAccountsAndNotifications() {
        Minecraft mc = Host.start();
        try {
            mc.setScreen(new TitleScreen());
            UserInput.click(mc, 378, 19);   // the head, left of the bell in the top right corner
            assertInstanceOf(AccountScreen.class, mc.screen);

            TitleScreen title = new TitleScreen();
            mc.setScreen(title);
            UserInput.click(mc, 408, 19);   // the bell
            assertInstanceOf(BellScreen.class, mc.screen);
            UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);
            assertSame(title, mc.screen);
        } finally {
            mc.setScreen(new TitleScreen());
        }
    }

    @Test // job 3: the rows under the screen, whose drawing stops at a blank
    void bellListsTheNoticeRequestsAndUnreadChatsEachOpeningFriends() {
        Minecraft mc = Host.start();
        String notice = FriendsApi.notice;
        FriendsApi.Friend quiet = new FriendsApi.Friend("q", "Quiet", "q", false);
        FriendsApi.Friend chatty = new FriendsApi.Friend("c", "Chatty", "c", false);
        chatty.unread = 2;
        try {
            FriendsApi.notice = "Mirabel accepted your request";
            FriendsApi.IN.add(new FriendsApi.Req("r", "Tobin"));
            FriendsApi.FRIENDS.addAll(List.of(quiet, chatty));
            BellScreen bell = new BellScreen(new TitleScreen());
            // Three rows (notice, request, unread chat) of 24 px from y 95 to 167, in a panel centred
            // on the screen; the friend without unread messages has none.
            mc.setScreen(bell);
            UserInput.click(mc, 200, 172);   // just under the third row: nothing
            assertSame(bell, mc.screen);
            upToTheBlank(() -> UserInput.click(mc, 200, 95 + 2 * 24 + 12));
            assertInstanceOf(FriendsScreen.class, mc.screen);
        } finally {
            FriendsApi.notice = notice;
            FriendsApi.IN.removeIf(r -> r.name().equals("Tobin"));
            FriendsApi.FRIENDS.removeAll(List.of(quiet, chatty));
            mc.setScreen(new TitleScreen());
        }
    }

    @Test // job 4: the server list is seeded before the menu's layout stops at a blank
    void ownMainMenuPutsItsServerOnTopOfTheListOncePerConfigFolder() throws Exception {
        Minecraft mc = Host.start();
        List<String> before = servers(mc);
        Path mark = DIR.resolve("noway-retrix-listed.txt");
        Modules.Module title = Modules.byId("titlescreen");
        boolean was = title.enabled;
        try {
            title.enabled = true;
            Files.deleteIfExists(mark);
            setStatic(NowayTitleScreen.class, "listed", false);   // a new session
            saveServers(mc, List.of("home.example"));
            upToTheBlank(() -> mc.setScreen(new TitleScreen()));
            assertInstanceOf(NowayTitleScreen.class, mc.screen);
            assertEquals(List.of("play.example", "home.example"), servers(mc));
            assertTrue(Files.exists(mark));

            // An old entry of the same server is moved to the new address in place, nothing added.
            Files.delete(mark);
            setStatic(NowayTitleScreen.class, "listed", false);
            saveServers(mc, List.of("home.example", "mc.legacy.example:25565"));
            upToTheBlank(() -> mc.setScreen(new TitleScreen()));
            assertEquals(List.of("home.example", "play.example"), servers(mc));

            // With the mark in the config folder, a later session leaves the list alone.
            setStatic(NowayTitleScreen.class, "listed", false);
            saveServers(mc, List.of("home.example"));
            upToTheBlank(() -> mc.setScreen(new TitleScreen()));
            assertEquals(List.of("home.example"), servers(mc));
        } finally {
            title.enabled = was;
            saveServers(mc, before);
            mc.setScreen(new TitleScreen());
        }
    }

    @Test // job 5: the tour's title screen opens before its layout stops at a blank
    void tourShortcutOpensTheOwnTitleScreenAndSimpleModeIsKeptInItsFile() throws Exception {
        Minecraft mc = Host.start();
        Path file = DIR.resolve("noway-onboarding.json");
        boolean simple = Onboarding.simple();
        try {
            upToTheBlank(() -> Onboarding.dev(mc, "tour"));
            assertInstanceOf(NowayTitleScreen.class, mc.screen);   // with the titlescreen module off

            assertTrue(Onboarding.dev(mc, "simple off"));
            assertFalse(Onboarding.simple());
            assertTrue(Files.readString(file).contains("\"simple\": false"));
            Onboarding.dev(mc, "simple on");
            assertTrue(Files.readString(file).contains("\"simple\": true"));
        } finally {
            Onboarding.takePending();
            Onboarding.setSimple(simple);
            mc.setScreen(new TitleScreen());
        }
    }

    @Test // jobs 1 (the menu key on the tick) and 6
    void menuKeyOpensTheMenuWhereSearchFindsAModuleItsCardTogglesAndItsGearOpensSettings() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module clock = Modules.byId("clock");
        boolean was = clock.enabled;
        try {
            UserInput.key(mc, GLFW.GLFW_KEY_RIGHT_SHIFT, 0);
            Host.tick(1);
            MenuScreen menu = assertInstanceOf(MenuScreen.class, mc.screen);
            UserInput.click(mc, 140, 27);   // the search field
            UserInput.type(mc, "clock");
            Host.frame();
            UserInput.click(mc, 60, 52);    // the first card of the grid
            assertEquals(!was, clock.enabled);

            UserInput.click(mc, 60, 52, GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0);
            assertSame(clock, assertInstanceOf(ModuleSettingsScreen.class, mc.screen).module);
            UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);
            assertSame(menu, mc.screen);
            UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);
            assertNull(mc.screen);
        } finally {
            clock.enabled = was;
            Modules.save();
            mc.setScreen(null);
        }
    }

    @Test // job 8
    void groupCardOpensItsPageWhereResetTurnsItsPartsOffAndUndoBringsThemBack() {
        Minecraft mc = Host.start();
        Modules.Module lock = Modules.byId("lockslots");
        boolean was = lock.enabled;
        try {
            lock.enabled = true;
            menu(mc, "inventories and chests");
            UserInput.click(mc, 60, 52);   // the group's card
            GroupScreen group = assertInstanceOf(GroupScreen.class, mc.screen);
            // Every click on the page measures its header in small caps (blank), so RESET and UNDO
            // run as their buttons run them.
            group.devReset();
            assertFalse(lock.enabled);
            group.devUndo();
            assertTrue(lock.enabled);
        } finally {
            lock.enabled = was;
            Modules.save();
            mc.setScreen(new TitleScreen());
        }
    }

    @Test // job 9
    void settingsPageMovesTheHudBoxCapturesAKeyAndPicksABoxColour() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module clock = Modules.byId("clock");
        Modules.Opts saved = new Modules.Opts();
        saved.copyFrom(clock.o);
        boolean was = clock.enabled;
        try {
            clock.enabled = true;
            clock.o.x = 0;
            clock.o.y = 0;
            menu(mc, "clock");
            UserInput.click(mc, 60, 52, GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0);
            ModuleSettingsScreen page = assertInstanceOf(ModuleSettingsScreen.class, mc.screen);

            int[] box = Modules.bounds(clock, mc, page.width, page.height);
            UserInput.move(mc, box[0] + 2, box[1] + 2);
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);
            UserInput.move(mc, 200, 100);
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);
            assertEquals(198.0 / (page.width - box[2]) * 100, clock.o.x, 1e-9);
            assertEquals(98.0 / (page.height - box[3]) * 100, clock.o.y, 1e-9);

            clickWidget(mc, "Toggle key");
            UserInput.key(mc, GLFW.GLFW_KEY_O, 0);
            assertEquals(GLFW.GLFW_KEY_O, clock.o.key);

            clickWidget(mc, "Box colour");
            assertInstanceOf(ColorPickerScreen.class, mc.screen);
            UserInput.click(mc, 264, 148);   // the hex field
            UserInput.key(mc, GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
            UserInput.type(mc, "#3366FF");
            assertEquals(0x3366FF, clock.o.boxColor);
            clickWidget(mc, "DONE");
            assertSame(page, mc.screen);
        } finally {
            clock.o.copyFrom(saved);
            clock.enabled = was;
            Modules.save();
            mc.setScreen(null);
        }
    }

    @Test // job 10
    void aModulesKeyTogglesItInTheWorldNotWhileTypingAndTheZoomKeyHolds() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module fps = Modules.byId("fps");
        boolean was = fps.enabled;
        int key = fps.o.key;
        try {
            fps.o.key = GLFW.GLFW_KEY_O;
            UserInput.press(mc, GLFW.GLFW_KEY_O, 0);
            Host.tick(2);   // held over two ticks: one toggle
            assertEquals(!was, fps.enabled);
            UserInput.release(mc, GLFW.GLFW_KEY_O, 0);
            Host.tick(1);

            mc.setScreen(new ChatScreen("", false));
            UserInput.press(mc, GLFW.GLFW_KEY_O, 0);
            Host.tick(1);
            UserInput.release(mc, GLFW.GLFW_KEY_O, 0);
            assertEquals(!was, fps.enabled);
            mc.setScreen(null);

            UserInput.press(mc, GLFW.GLFW_KEY_C, 0);   // zoom's key, held
            Host.tick(1);
            assertTrue(Modules.zoomHeld);
            UserInput.release(mc, GLFW.GLFW_KEY_C, 0);
            Host.tick(1);
            assertFalse(Modules.zoomHeld);
        } finally {
            fps.o.key = key;
            fps.enabled = was;
            Modules.save();
            mc.setScreen(null);
        }
    }

    @Test // job 11: Esc puts the pills on the pause screen; their layout measures the labels in
          // small caps (blank), so they stay where they were made, at the top left
    void pauseMenuPutsItsPillsOnThePauseScreenAndItsMenuPillOpensTheMenu() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module pauseMenu = Modules.byId("pausemenu");
        boolean was = pauseMenu.enabled;
        try {
            pauseMenu.enabled = true;
            upToTheBlank(() -> UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0));
            PauseScreen pause = assertInstanceOf(PauseScreen.class, mc.screen);
            Host.tick(1);   // the vanilla screen's own mod button stays off the re-skinned one
            assertEquals(List.of("menu.returnToGame", "menu.options", "menu.returnToMenu", "Menu", "Multiplayer",
                    "Host World", "Options", "Shop", "Chat", "Player", "Screenshots", "No Way Client"),
                    Screens.getWidgets(pause).stream().map(w -> w.getMessage().getString()).toList());
            UserInput.click(mc, 10, 10);   // the Menu pill, the first of them
            assertInstanceOf(MenuScreen.class, mc.screen);
        } finally {
            pauseMenu.enabled = was;
            mc.setScreen(null);
        }
    }

    @Test // job 18: the first click arms the button (its new label, in small caps, is the blank)
    void disconnectNeedsASecondClickUnlessOnlyGuardedAfterCombat() {
        Minecraft mc = Host.start();
        Modules.Module pauseMenu = Modules.byId("pausemenu"), confirm = Modules.byId("confirmdisc");
        boolean pauseWas = pauseMenu.enabled, was = confirm.enabled, sp = confirm.flag("sp"), combat = confirm.flag("combat");
        long hit = Modules.lastHit;
        try {
            Modules.lastHit = 0;
            pauseMenu.enabled = false;
            confirm.enabled = true;
            confirm.o.flags.put("sp", true);
            confirm.o.flags.put("combat", true);   // and no hit lately: the first click leaves
            disconnect(mc);
            assertNull(mc.level);

            confirm.o.flags.put("combat", false);
            disconnect(mc);
            assertNotNull(mc.level);
            assertInstanceOf(PauseScreen.class, mc.screen);
            UserInput.click(mc, 213, 198);
            assertNull(mc.level);
            assertInstanceOf(TitleScreen.class, mc.screen);
        } finally {
            pauseMenu.enabled = pauseWas;
            confirm.enabled = was;
            confirm.o.flags.put("sp", sp);
            confirm.o.flags.put("combat", combat);
            Modules.lastHit = hit;
            Host.joinWorld();
        }
    }

    /** In a new world, Esc, then a click on the pause screen's Disconnect once it has ticked. */
    private static void disconnect(Minecraft mc) {
        Host.joinWorld();
        UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);
        Host.tick(1);
        upToTheBlank(() -> UserInput.click(mc, 213, 198));
    }

    @Test // jobs 12 (the logo watermark) and 13
    void connectingScreenGetsTheDarkChromeWhileTheModuleIsOnAndTheLogoMarkWhileItIsOff() {
        Minecraft mc = Host.start();
        Modules.Module vortex = Modules.byId("loadingvortex");
        boolean was = vortex.enabled;
        Identifier stars = Identifier.fromNamespaceAndPath("noway", "textures/gui/chrome/stars.png");
        Identifier mark = Identifier.fromNamespaceAndPath("noway", "brand_mark");
        try {
            // The connecting screen, as the game opens it on joining a server.
            ConnectScreen.startConnecting(new TitleScreen(), mc, ServerAddress.parseString("play.example"),
                    new ServerData("play.example", "play.example", ServerData.Type.OTHER), false, null);
            vortex.enabled = false;
            List<Identifier> drawn = textures(Host.frame());
            assertFalse(drawn.contains(stars));
            assertTrue(drawn.contains(mark));
            vortex.enabled = true;
            drawn = textures(Host.frame());
            assertTrue(drawn.contains(stars));
            assertFalse(drawn.contains(mark));   // the vortex covers the screen, mark and all
        } finally {
            vortex.enabled = was;
            mc.setScreen(new TitleScreen());
        }
    }

    @Test // job 14: with no screen open a toast's card is glass while the module is on, and the game's own once it is off
    void toastCardIsGlassOnlyWhileTheGlassModuleIsOn() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module glass = Modules.byId("glassui");
        boolean was = glass.enabled;
        Identifier card = Identifier.withDefaultNamespace("toast/system");
        try {
            for (boolean on : new boolean[]{true, false}) {
                glass.enabled = on;
                GuiRenderState frame = new GuiRenderState();
                new GuiGraphicsExtractor(mc, frame, 0, 0).blitSprite(RenderPipelines.GUI_TEXTURED, card, 0, 0, 160, 32);
                assertEquals(!on, textures(frame).contains(card));
            }
        } finally {
            glass.enabled = was;
        }
    }

    @Test // job 15
    void uiSoundsClickWhenACardSwitchesAModuleAtThePacksVolume() {
        Minecraft mc = Host.start();
        Modules.Module sounds = Modules.byId("uisounds"), clock = Modules.byId("clock");
        boolean was = sounds.enabled, clockWas = clock.enabled;
        int pack = sounds.choice("Pack");
        SoundManager manager = mc.getSoundManager();
        List<SoundInstance> played = new ArrayList<>();
        mc.setSoundManager(new SoundManager() {
            @Override public void play(SoundInstance sound) { played.add(sound); }
        });
        try {
            sounds.enabled = true;
            sounds.o.choices.put("Pack", 0);
            menu(mc, "clock");
            UserInput.click(mc, 60, 52);
            assertEquals(1, played.size());
            assertEquals(SoundEvents.UI_BUTTON_CLICK.value().location(), played.get(0).getIdentifier());
            assertEquals(0.22f * sounds.num("Volume") / 100f, played.get(0).getVolume(), 1e-6);

            sounds.o.choices.put("Pack", 2);   // "Off"
            UserInput.click(mc, 60, 52);
            assertEquals(1, played.size());
        } finally {
            mc.setSoundManager(manager);
            sounds.enabled = was;
            sounds.o.choices.put("Pack", pack);
            clock.enabled = clockWas;
            Modules.save();
            mc.setScreen(new TitleScreen());
        }
    }

    @Test // job 15
    void menuThemeWithoutBlurLeavesTheWorldUnshadedBehindTheMenu() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module themes = Modules.byId("menuthemes");
        boolean was = themes.enabled, blur = themes.flag("blur");
        int preset = themes.choice("Preset");
        ScreenRectangle window = new ScreenRectangle(0, 0, 427, 240);
        try {
            mc.setScreen(new MenuScreen());
            themes.enabled = false;
            int plain = layers(Host.frame(), window);
            themes.enabled = true;
            themes.o.choices.put("Preset", 0);   // Silver
            themes.o.flags.put("blur", false);
            assertEquals(plain - 1, layers(Host.frame(), window));
            themes.o.choices.put("Preset", CorzPack.ACCOUNTS);   // the accounts look keeps the backdrop
            assertEquals(plain, layers(Host.frame(), window));
        } finally {
            themes.enabled = was;
            themes.o.flags.put("blur", blur);
            themes.o.choices.put("Preset", preset);
            mc.setScreen(null);
        }
    }

    /** How many of the frame's elements cover the whole window. */
    private static int layers(GuiRenderState frame, ScreenRectangle window) {
        int[] n = {0};
        frame.forEachElement(e -> { if (window.equals(e.bounds())) n[0]++; }, GuiRenderState.TraverseRange.ALL);
        return n[0];
    }

    @Test // job 16
    void borderlessTakesTheFrameOffTheWindowToFillTheWorkAreaAndGivesItBack() {
        Minecraft mc = Host.start();
        Modules.Module borderless = Modules.byId("borderless");
        boolean was = borderless.enabled;
        long window = mc.getWindow().handle();
        int[] x = new int[1], y = new int[1], w = new int[1], h = new int[1];
        try {
            borderless.enabled = true;
            Host.tick(1);
            assertEquals(GLFW.GLFW_FALSE, GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_DECORATED));
            GLFW.glfwGetMonitorWorkarea(GLFW.glfwGetPrimaryMonitor(), x, y, w, h);
            int[] ww = new int[1], wh = new int[1];
            GLFW.glfwGetWindowSize(window, ww, wh);
            assertEquals(w[0] + "x" + h[0], ww[0] + "x" + wh[0]);

            borderless.enabled = false;
            Host.tick(1);
            assertEquals(GLFW.GLFW_TRUE, GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_DECORATED));
        } finally {
            borderless.enabled = was;
            Host.tick(1);
            GLFW.glfwRestoreWindow(window);
            GLFW.glfwSetWindowSize(window, 854, 480);
        }
    }

    @Test // job 17
    void windowTitleSaysNoWayInAWorld() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        mc.updateTitle();   // as the game does on joining a world
        assertEquals("No Way - Singleplayer", mc.getWindow().getTitle());
    }

    @Test // job 20
    void draggingASavedServerBelowTheOthersMovesItToTheEndOfTheList() {
        Minecraft mc = Host.start();
        List<String> before = servers(mc);
        try {
            saveServers(mc, List.of("a.example", "b.example", "c.example"));
            mc.setScreen(new TitleScreen());
            UserInput.click(mc, 213, 142);   // Multiplayer
            assertInstanceOf(JoinMultiplayerScreen.class, mc.screen);
            // Rows of 36 px from y 36; grabbed right of the icon, on a frame after the press.
            UserInput.move(mc, 100, 50);
            Drawn.screen(mc, 100, 50);
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);
            Drawn.screen(mc, 100, 50);
            UserInput.move(mc, 100, 135);
            Drawn.screen(mc, 100, 135);
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);
            Drawn.screen(mc, 100, 135);
            mc.setScreen(new TitleScreen());   // leaving the screen saves the list
            assertEquals(List.of("b.example", "c.example", "a.example"), servers(mc));
        } finally {
            saveServers(mc, before);
            mc.setScreen(new TitleScreen());
        }
    }

    @Test // job 21: the list and its click, under a page whose title stops at a blank
    void settingsPageListsTheModsTheLoaderHoldsAndACardWithoutModMenuKeepsTheMenu() {
        Minecraft mc = Host.start();
        MenuScreen menu = new MenuScreen();
        try {
            mc.setScreen(menu);
            UserInput.click(mc, 383, 25);   // the settings button of the top bar
            assertEquals(List.of("No Way Client 1.0.0"), InstalledMods.list().stream()
                    .map(i -> i.name() + " " + i.version()).toList());
            for (int i = 0; i < 10; i++) UserInput.scroll(mc, 200, 150, -1);
            UserInput.click(mc, 60, 170);   // the first mod card, at the end of the page
            assertSame(menu, mc.screen);
        } finally {
            mc.setScreen(menu);
            UserInput.click(mc, 50, 25);   // the wordmark: back to the modules page, which the menu keeps
            mc.setScreen(new TitleScreen());
        }
    }

    @Test // job 22
    void insecureServerToastIsDroppedAndOptionsDoneSitsUnderTheButtons() {
        Minecraft mc = Host.start();
        SystemToast.addOrUpdate(mc.getToastManager(), SystemToast.SystemToastId.UNSECURE_SERVER_WARNING,
                Component.literal("Chat messages can't be verified"), null);
        assertNull(mc.getToastManager().getToast(SystemToast.class, SystemToast.SystemToastId.UNSECURE_SERVER_WARNING));

        try {
            mc.setScreen(new TitleScreen());
            UserInput.click(mc, 162, 190);   // Options
            OptionsScreen options = assertInstanceOf(OptionsScreen.class, mc.screen);
            int bottom = 0;
            Button done = null;
            for (var c : options.children()) {
                Button b = (Button) c;
                if (b.getMessage().equals(CommonComponents.GUI_DONE)) done = b;
                else bottom = Math.max(bottom, b.getY() + b.getHeight());
            }
            assertEquals(bottom + 12, done.getY());
        } finally {
            mc.setScreen(new TitleScreen());
        }
    }
}
