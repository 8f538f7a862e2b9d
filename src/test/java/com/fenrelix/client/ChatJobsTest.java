/*
 * Drives the chat modules through a live client the Host starts, feeding server packets, key
 * presses, mouse clicks and drags the way a player would, then checks the chat lines, the HUD's
 * drawn strings and fills, the sent chat and the saved config files. Every change a test makes, to
 * a module switch, flag, list, file, sound manager or clipboard, is logged as an undo step that
 * restore runs in reverse, so tests can run in any order. The helpers build input positions from
 * the chat's real box rather than fixed screen coordinates.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrelix.client.mixin.ChatComponentAccessor;
import com.fenrelix.client.mixin.ChatScreenAccessor;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/**
 * JOBS.md "Chat" (rows 40-59), driven as a player meets them: lines arriving through the
 * connection, the chat opened with T, keys, clicks and drags on it, the config folder's files.
 * Row 46 (mention) and row 51 (history kept on leaving) are in LooseJoinsTest, row 44 (Ctrl+click
 * copy) in ScreenJoinsTest, row 58 (clear chat) in StandInGameJobsTest.
 */
class ChatJobsTest {
    /**
     * Set fresh for each test by join, and read by all helpers.
     */
    private Minecraft mc;
    /** What each test changed, put back after it (last change first). */
    private final List<Runnable> undo = new ArrayList<>();

    @BeforeEach
    void join() {
        // Start and join come before the chat is cleared, so join messages cannot end up in
        // lines().
        mc = Host.start();
        Host.joinWorld();
        // An empty chat lets tests compare whole lists of lines.
        mc.gui.getChat().clearMessages(false);
        // Saved because the text-select test overwrites the clipboard.
        String clipboard = mc.keyboardHandler.getClipboard();
        undo.add(() -> mc.keyboardHandler.setClipboard(clipboard));
    }

    @AfterEach
    void restore() {
        // Closing the screen first lets screens save and release their state before the values
        // under them are put back.
        mc.setScreen(null);
        // Reverse order matters when one value was changed twice: the earliest saved value runs
        // last and wins.
        for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
        // Clearing again keeps this test's lines out of the next one.
        mc.gui.getChat().clearMessages(false);
    }

    /** Switches a module on or off for this test. */
    private Modules.Module set(String id, boolean on) {
        // byId is expected to find the module; an unknown id would fail at the next line.
        Modules.Module m = Modules.byId(id);
        boolean before = m.enabled;
        // The old state is captured before the change so the undo puts back exactly what was
        // there.
        undo.add(() -> m.enabled = before);
        m.enabled = on;
        return m;
    }

    private void flag(Modules.Module m, String key, boolean on) {
        // before may be null when the flag was never stored, and that null is what the undo puts
        // back.
        Boolean before = m.o.flags.get(key);
        undo.add(() -> m.o.flags.put(key, before));
        m.o.flags.put(key, on);
    }

    /** A file of the config folder, put back as it is now after the test. */
    private Path keep(String name) throws IOException {
        // The file is resolved in the loader's config folder, where the modules read and write
        // their settings.
        Path file = FabricLoader.getInstance().getConfigDir().resolve(name);
        // null marks a file that did not exist, so the undo deletes whatever the test created.
        byte[] before = Files.exists(file) ? Files.readAllBytes(file) : null;
        undo.add(() -> {
            try {
                if (before == null) Files.deleteIfExists(file);
                else Files.write(file, before);
            } catch (IOException e) {
                // The Runnable cannot throw a checked exception, so the IO failure is wrapped and
                // still fails restore.
                throw new UncheckedIOException(e);
            }
        });
        return file;
    }

    private static UUID id(String name) {
        // nameUUIDFromBytes gives the same UUID for the same name each time, so asserts can
        // rebuild a sender's id from the name alone.
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    /** A player's chat packet from the server. */
    private void say(String name, String text) {
        // Sent through the connection's handler, so every chat hook sees it as it would a real
        // server line.
        mc.getConnection().handlePlayerChat(new ClientboundPlayerChatPacket(id(name),
                Component.literal(name), Component.literal(text)));
    }

    /** The chat's lines, newest first. */
    private List<String> lines() {
        // getString flattens each line's component to plain text, so styling does not affect the
        // comparisons.
        List<String> out = new ArrayList<>();
        ((ChatComponentAccessor) mc.gui.getChat()).noway$all().forEach(m -> out.add(m.content().getString()));
        return out;
    }

    private void openChat() {
        // The key alone does not open the screen; the tick that follows does, which the instance
        // check then confirms.
        UserInput.key(mc, GLFW.GLFW_KEY_T, 0);
        Host.tick(1);
        assertInstanceOf(ChatScreen.class, mc.screen);
    }

    /** The colours of the plain fills one HUD pass draws. */
    private List<Integer> hudFills() {
        // Only plain fills are kept, so the colours can be matched against the chat box's and the
        // highlights' colours.
        return Drawn.hud(mc).fills.stream().filter(Drawn.Fill::plain).map(Drawn.Fill::color).toList();
    }

    /** A server's chat packet. */
    private void system(String text) {
        // The false flag sends it as a chat line rather than an action-bar message.
        mc.getConnection().handleSystemChat(new ClientboundSystemChatPacket(Component.literal(text), false));
    }

    /** A point on the chat's bottom line, in GUI pixels: x from its left edge, y in its middle. */
    private double[] bottomLine(double x) {
        // Worked example: for a box {2, 180, 320, 9}, bottomLine(10) returns {12, 175.5}, half a
        // line up from the bottom.
        double[] b = ChatHit.vanillaBox(mc);   // x, bottom, width, line height of the chat
        return new double[]{b[0] + x, b[1] - b[3] / 2};
    }

    /** Presses a key in the world for one tick. */
    private void tap(int key, int mods) {
        // Each edge gets its own tick, so per-tick key checks see the key both down and up.
        UserInput.press(mc, key, mods);
        Host.tick(1);
        UserInput.release(mc, key, mods);
        Host.tick(1);
    }

    @Test // job 40: a player's line lands with the sender its packet names; the next server line has none
    void playerLineIsStoredWithThePacketsSender() {
        // The packet's name and text come out in vanilla's "<name> text" form.
        say("Alex", "hi all");
        assertEquals("<Alex> hi all", lines().get(0));
        // The newest stored message is last in MSGS, unlike lines(), which lists newest first.
        ChatWindows.Msg msg = ChatWindows.MSGS.getLast();
        assertEquals(id("Alex"), msg.sender());
        assertEquals("Alex", msg.senderName());

        system("Server restarts soon");
        // A system packet has no sender, so the name ChatWindows keeps for it is null.
        assertNull(ChatWindows.MSGS.getLast().senderName());
    }

    /** A chat window as the wizard leaves it: one tab for one player's lines. */
    private ChatWindows.Win window(String player) {
        // The undo removes the window even if the test fails partway.
        ChatWindows.Win w = ChatWindows.newWindow(player);
        undo.add(() -> ChatWindows.WINS.remove(w));
        // "p:" followed by a name is the term a window made for one player uses.
        w.tabList.get(0).include = "p:" + player;
        return w;
    }

    @Test // job 41: a tab kept out of the main chat takes its player's lines, draws them and rings its sound
    void chatWindowTabTakesItsPlayersLinesOutOfTheMainChat() throws IOException {
        // Kept before anything changes, so the window settings saved while testing are rolled
        // back.
        keep("noway-chat.json");
        set("chatwin", true);
        // The window made by window() has one tab.
        ChatWindows.Tab tab = window("Alex").tabList.get(0);
        // With alsoMain off, the tab's lines leave the main chat.
        tab.alsoMain = false;
        tab.sound = "bell";
        SoundManager sounds = mc.getSoundManager();
        List<SoundInstance> played = new ArrayList<>();
        mc.setSoundManager(new SoundManager() {
            @Override public void play(SoundInstance sound) { played.add(sound); }
        });
        undo.add(() -> mc.setSoundManager(sounds));

        say("Alex", "omw");
        say("Steve", "hello");
        // Alex's line left the main chat for the tab; Steve's stays.
        assertEquals(List.of("<Steve> hello"), lines());
        // Alex's line is still drawn on the HUD, inside the window.
        List<String> drawn = Drawn.hud(mc).strings();
        assertTrue(drawn.contains("<Alex> omw"), drawn.toString());
        assertEquals(1, played.size());
        // The "bell" name maps to the note block bell event.
        assertEquals(SoundEvents.NOTE_BLOCK_BELL.value().location(), played.get(0).getIdentifier());
    }

    @Test // job 41: a window's bar dragged in the open chat moves the window, and the move is saved
    void draggingAWindowsBarMovesItAndSavesIt() throws IOException {
        Path file = keep("noway-chat.json");
        set("chatwin", true);
        ChatWindows.Win w = window("Alex");
        openChat();
        int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
        // Screen positions from the window's stored place, for the current GUI size.
        int x = ChatWindows.px(w, sw), y = ChatWindows.py(w, sh);
        UserInput.move(mc, x + 50, y - 7);   // on its bar, which sits above a window without tabs
        UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);
        // The press point keeps its offset to the window: releasing at 100, 120 puts the corner at
        // 100 - 50 = 50 and 120 + 7 = 127.
        UserInput.move(mc, 80, 110);
        UserInput.move(mc, 100, 120);
        UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);

        assertEquals(50, ChatWindows.px(w, sw));
        assertEquals(127, ChatWindows.py(w, sh));
        // The saved file is read back as JSON, so the first window's stored coordinates can be
        // compared.
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonArray("windows").get(0).getAsJsonObject();
        // The saved doubles must equal the window's fields within 1e-9.
        assertEquals(w.x, saved.get("x").getAsDouble(), 1e-9);
        assertEquals(w.y, saved.get("y").getAsDouble(), 1e-9);
    }

    @Test // job 41: a tab's terms: "s:" starts the line, "me:" names you, exclusions win; a bad pattern drops alone
    void windowTabFilterTermsPickTheirLines() throws IOException {
        keep("noway-chat.json");
        set("chatwin", true);
        ChatWindows.Tab tab = window("Shop").tabList.get(0);
        // "re:[" has an unclosed bracket, so that term is dropped and the others still work;
        // "s:[shop]" picks up "[Shop] diamonds 5$", and "me:" picks up the line naming the local
        // player.
        tab.include = "re:[, s:[shop], me:";
        // The exclusion keeps "[Shop] sold out" in the main chat although its prefix matches.
        tab.exclude = "sold out";
        tab.alsoMain = false;
        for (String line : List.of("[Shop] diamonds 5$", "[Shop] sold out", "hey Player, look", "[Guild] hi"))
            system(line);
        // Newest first: only the two lines that the tab did not take are left in the main chat.
        assertEquals(List.of("[Guild] hi", "[Shop] sold out"), lines());
    }

    @Test // job 42: the chat bar's "+" runs the wizard; its drawing stops at a blank (small caps), its keys run
    void chatBarPlusBuildsAWindowForAPlayerThroughTheWizard() throws IOException {
        Path file = keep("noway-chat.json");
        set("chatwin", true);
        // The count before the wizard lets the undo clear just the windows it added.
        int windows = ChatWindows.WINS.size();
        undo.add(() -> ChatWindows.WINS.subList(windows, ChatWindows.WINS.size()).clear());
        openChat();
        int[] bar = ChatWindows.vanillaBar(mc);
        // The bar holds x, y and width; "+" is 35 px in from its right end and 6 px below its top.
        UserInput.click(mc, bar[0] + bar[2] - 35, bar[1] + 6);   // "+", left of the hide and menu buttons
        ChatWizardScreen wizard = assertInstanceOf(ChatWizardScreen.class, mc.screen);
        // The wizard's panel is 310 by 224, centred, with its top at least 6 px down; on a 480 by
        // 270 screen that is px 85 and py 23.
        int px = (wizard.width - 310) / 2, py = Math.max(6, (wizard.height - 224) / 2);
        // Kinds are 30 px apart starting 36 px down, so the third one's middle is at py + 106, 129
        // on that screen.
        UserInput.click(mc, px + 30, py + 36 + 2 * 30 + 10);   // the third kind: "A player"
        UserInput.type(mc, "Alex");
        // Each Enter moves the wizard on one step, and the second one finishes.
        UserInput.key(mc, GLFW.GLFW_KEY_ENTER, 0);   // next: the tab's name
        UserInput.key(mc, GLFW.GLFW_KEY_ENTER, 0);   // create

        assertInstanceOf(ChatScreen.class, mc.screen);
        ChatWindows.Win w = ChatWindows.WINS.getLast();
        assertEquals("Alex", w.name);
        assertEquals("p:Alex", w.tabList.get(0).include);
        // The match depends on the file's pretty-printed spacing around the colon.
        assertTrue(Files.readString(file).contains("\"include\": \"p:Alex\""));
    }

    @Test // job 43: the rules (their screens stop at a blank): a colour rule tints its line, a hide rule drops it
    void highlightRulesTintOrDropTheirLinesAndCountTheirHits() throws IOException {
        Path file = keep("noway-highlights.json");
        set("highlights", true);
        Highlights.Rule gem = new Highlights.Rule(), spam = new Highlights.Rule();
        // gem keeps its default colour switch and tints matching lines.
        gem.text = "diamond";
        gem.color = 0x5AA9FF;
        spam.text = "buy gold";
        spam.hide = true;
        // The hide rule turns its colour off; it only drops lines.
        spam.colorOn = false;
        Highlights.RULES.addAll(List.of(gem, spam));   // as the rule wizard saves them
        undo.add(() -> Highlights.RULES.removeAll(List.of(gem, spam)));

        // "BUY GOLD" has to match "buy gold" regardless of case for the second line to drop.
        say("Steve", "found a diamond");
        say("Steve", "BUY GOLD cheap");
        assertEquals(List.of("<Steve> found a diamond"), lines());
        // 0x555AA9FF is the rule's 0x5AA9FF with 0x55 alpha on top, the tint drawn behind the kept
        // line.
        assertTrue(hudFills().contains(0x555AA9FF));
        // The hit counts are written on the next tick, not when the line arrives.
        Host.tick(1);   // the hit counts are saved
        assertTrue(Files.readString(file).contains("\"hits\": 1"));
    }

    @Test // job 45: "Ignore" in the message menu (two clicks) lists the player, whose next lines never show
    void ignoreFromTheMessageMenuHidesThePlayersNextLines() throws IOException {
        Path file = keep("noway-ignore.json");
        // Undone after the file so the name comes off the list before the file is written back.
        undo.add(() -> ChatExtras.IGNORED.remove("alex"));
        set("ignore", true);
        // The rightclick flag lets a right click on a line open the menu.
        flag(set("msgmenu", true), "rightclick", true);
        say("Alex", "buy my stuff");
        openChat();
        double[] at = bottomLine(10);
        UserInput.click(mc, at[0], at[1], GLFW.GLFW_MOUSE_BUTTON_RIGHT, 0);
        // Near the bottom the menu opens above the click: five rows of 14 px inside 3 px of padding.
        int top = (int) at[1] - (5 * 14 + 6) - 2;
        // The fourth row's middle is top + 3 + 42 + 7, which is 149 in that example.
        UserInput.click(mc, at[0] + 10, top + 3 + 3 * 14 + 7);   // "Ignore Alex"
        // The label changes to ask for confirmation; the second click at the same spot confirms.
        UserInput.click(mc, at[0] + 10, top + 3 + 3 * 14 + 7);   // "Click again: ignore Alex"

        say("Alex", "last chance");
        assertEquals(List.of("<Alex> buy my stuff"), lines());
        // The name is stored lower case.
        assertTrue(Files.readString(file).contains("\"alex\""));
    }

    @Test // job 45: a server line without a sender is dropped when a listed name opens it as a whole word
    void ignoredNameOpeningAServerLineHidesIt() {
        set("ignore", true);
        // Stored lower case, as the screen saves it; "[Alex]" still matches, so the comparison
        // ignores case.
        ChatExtras.IGNORED.add("alex");   // as the list screen stores a name
        undo.add(() -> ChatExtras.IGNORED.remove("alex"));
        system("[Alex] selling dirt");
        system("Alexander joined the game");
        // "Alexander" is kept because "Alex" is not a whole word there.
        assertEquals(List.of("Alexander joined the game"), lines());
    }

    @Test // job 47: a word added on the filter's word list hides the lines with it (the gear's page stops at a blank)
    void chatFilterWordFromItsListHidesMatchingLines() throws IOException {
        Path file = keep("noway-chatfilter.json");
        // The undo removes the word and saves, so the filter's in-memory list and file agree
        // again.
        undo.add(() -> { PackNC.WORDS.remove("giveaway"); PackNC.saveCf(); });
        Modules.Module filter = set("chatfilter", true);
        // The word list screen, opened with no parent.
        mc.setScreen(filter.extraScreen.apply(null));   // the page's WORD LIST button
        // The field sits 20 px inside a 360 px centred panel, 60 px down.
        UserInput.click(mc, (mc.screen.width - 360) / 2.0 + 20, 60);   // the word field
        UserInput.type(mc, "giveaway");
        UserInput.key(mc, GLFW.GLFW_KEY_ENTER, 0);
        // Enter adds the word and saves the file straight away.
        assertTrue(Files.readString(file).contains("\"giveaway\""));

        // "GIVEAWAY" is caught although the word was typed in lower case.
        say("Steve", "free GIVEAWAY at spawn");
        say("Steve", "hello");
        assertEquals(List.of("<Steve> hello"), lines());
    }

    @Test // job 47: with flood block on, the third same line within ten seconds is dropped
    void floodBlockDropsTheThirdSameLine() {
        flag(set("chatfilter", true), "flood", true);
        for (int i = 0; i < 3; i++) system("JOIN MY SERVER");
        // Two copies pass and the third is dropped within the ten-second window.
        assertEquals(List.of("JOIN MY SERVER", "JOIN MY SERVER"), lines());
    }

    @Test // job 48: a sender on the server's player list gets their head before the name; one not on it, none
    void listedSendersLineGetsTheirHeadBeforeTheirName() {
        Modules.Module heads = set("chatheads", true);
        // The position choice is saved before the test sets it.
        int position = heads.choice("Position");
        undo.add(() -> heads.o.choices.put("Position", position));
        heads.o.choices.put("Position", 0);   // BEFORE NAME
        // The info update puts Alex on the player list; Bea is never listed.
        mc.getConnection().handlePlayerInfoUpdate(new ClientboundPlayerInfoUpdatePacket(List.of(
                new ClientboundPlayerInfoUpdatePacket.Entry(new GameProfile(id("Alex"), "Alex"), true, 40, GameType.SURVIVAL, null))));
        say("Alex", "hi all");
        say("Bea", "hello");
        List<String> drawn = Drawn.hud(mc).strings();
        assertTrue(drawn.contains("<\u263A Alex> hi all"), drawn.toString());   // the head, drawn as its fallback here
        assertTrue(drawn.contains("<Bea> hello"), drawn.toString());
    }

    @Test // job 49: a new line slides up into place and fades in
    void smoothChatSlidesAndFadesANewLineIn() throws InterruptedException {
        set("smoothchat", true);
        set("clearchat", false);   // the line's grey box shows the fade
        say("Alex", "hello");
        // Right after arrival the line is still offset below its place.
        assertTrue(SmoothChat.offsetLines() > 0);
        assertFalse(hudFills().contains(0x80000000), "the box starts faint");
        // The test waits in real time, so the animation runs on the wall clock and not on game
        // ticks.
        Thread.sleep(300);   // past the "normal" speed's 220 ms
        assertEquals(0f, SmoothChat.offsetLines());
        // Once done, the box reaches its full 0x80000000 colour.
        assertTrue(hudFills().contains(0x80000000));
    }

    @Test // job 50: a repeat counts up on the earlier line, or moves it to the bottom with "Move to bottom"
    void repeatedLineStacksWithACounter() {
        Modules.Module stack = set("stackdupes", true);
        flag(stack, "bottom", false);
        // put returns the previous choice, which the undo puts back.
        Integer compare = stack.o.choices.put("Compare last", 1);   // the last 5 lines
        undo.add(() -> stack.o.choices.put("Compare last", compare));
        system("You have mail");
        system("Welcome");
        system("You have mail");
        // The repeat counts up on the earlier line, which keeps its place above "Welcome".
        assertEquals(List.of("Welcome", "You have mail ×2"), lines());
        flag(stack, "bottom", true);
        system("You have mail");
        // With bottom on, the counted line moves to the newest spot.
        assertEquals(List.of("You have mail ×3", "Welcome"), lines());
    }

    @Test // job 52: Ctrl+F makes the chat line a search and hides the chat, Esc gives the typed text back
    // (the results panel stops at a blank)
    void ctrlFSwitchesToSearchAndEscRestoresTheTypedText() {
        set("chatsearch", true);
        say("Alex", "gg");
        openChat();
        UserInput.type(mc, "hel");
        // Ctrl+F takes the typed text and holds it for later.
        UserInput.key(mc, GLFW.GLFW_KEY_F, GLFW.GLFW_MOD_CONTROL);
        assertTrue(ChatSearch.active());
        // The input is empty, ready for a search.
        assertEquals("", ((ChatScreenAccessor) mc.screen).noway$input().getValue());
        assertFalse(Drawn.hud(mc).strings().contains("<Alex> gg"));

        // Esc leaves the search without closing the chat screen.
        UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);
        assertFalse(ChatSearch.active());
        assertInstanceOf(ChatScreen.class, mc.screen);
        // The earlier text comes back in the input.
        assertEquals("hel", ((ChatScreenAccessor) mc.screen).noway$input().getValue());
        assertTrue(Drawn.hud(mc).strings().contains("<Alex> gg"));
    }

    @Test // job 53: the dots on a hovered line open the menu; "Message Alex" starts a /msg to the sender
    void messageMenuDotsStartAPrivateMessageToTheSender() {
        set("msgmenu", true);
        say("Alex", "anyone trading?");
        openChat();
        double[] b = ChatHit.vanillaBox(mc);
        // The top of the bottom line, rounded down, and its right edge, rounded up, so the click
        // stays inside the line.
        double right = Math.ceil(b[2]), top = Math.floor(b[1] - b[3]);
        UserInput.click(mc, right - 7, top + 4);   // the dots at the line's right end
        // The menu opens at the dots, above them near the bottom, kept on screen to the right.
        int menuTop = (int) b[1] - (5 * 14 + 6) - 2;
        // Clamped to the right side of the screen, the menu is hit 20 px in from the edge on its
        // third row.
        UserInput.click(mc, mc.screen.width - 20, menuTop + 3 + 2 * 14 + 7);   // "Message Alex"
        // The input is filled with "/msg Alex " so the player can type straight after the trailing
        // space.
        assertEquals("/msg Alex ", ((ChatScreenAccessor) mc.screen).noway$input().getValue());
    }

    /** Peek Chat on, its key Z as its settings page binds it; the key's presses save the modules. */
    private Modules.Module peekOnZ() throws IOException {
        // Key presses save the module file, so it is kept and put back.
        keep("noway.json");
        Modules.Module peek = set("peekchat", true);
        // The old key is saved before Z replaces it.
        int key = peek.o.key;
        undo.add(() -> peek.o.key = key);
        peek.o.key = GLFW.GLFW_KEY_Z;
        return peek;
    }

    @Test // job 54: while the peek key is held in the world, the whole chat shows, faded lines too
    void heldPeekKeyShowsTheFadedChat() throws IOException {
        Modules.Module peek = peekOnZ();
        flag(peek, "toggle", false);
        say("Alex", "look up");
        // 210 ticks is long enough for the line to fade from the HUD.
        Host.tick(210);   // the line has faded from the HUD
        assertFalse(Drawn.hud(mc).strings().contains("<Alex> look up"));

        UserInput.press(mc, GLFW.GLFW_KEY_Z, 0);
        // Two ticks let the held key take effect before the HUD is drawn.
        Host.tick(2);
        assertTrue(Drawn.hud(mc).strings().contains("<Alex> look up"));
        UserInput.release(mc, GLFW.GLFW_KEY_Z, 0);
        Host.tick(1);
        // Releasing the key hides the faded line again on the next tick.
        assertFalse(Drawn.hud(mc).strings().contains("<Alex> look up"));
        // The peek key shows the chat without switching the module off.
        assertTrue(peek.enabled);
    }

    @Test // job 54: in toggle mode one press opens the peek and the next closes it
    void peekKeyInToggleModeOpensAndCloses() throws IOException {
        Modules.Module peek = peekOnZ();
        flag(peek, "toggle", true);
        // Each pass is one full press and release; the first opens the peek and the second closes
        // it.
        for (boolean open : new boolean[]{true, false}) {
            UserInput.press(mc, GLFW.GLFW_KEY_Z, 0);
            Host.tick(1);
            UserInput.release(mc, GLFW.GLFW_KEY_Z, 0);
            Host.tick(1);
            assertEquals(open, ChatPeek.peeking());
        }
    }

    @Test // job 55: a drag over a chat line selects characters, Ctrl+C copies them (the popup stops at a blank)
    void dragOverAChatLineSelectsTextThatCtrlCCopies() {
        set("textselect", true);
        say("Alex", "meet at spawn");
        openChat();
        // "<Alex> meet at spawn": 6 px a character after a 4 px margin; "meet" is characters 7 to 10.
        double[] from = bottomLine(4 + 7 * 6 - 1), to = bottomLine(4 + 11 * 6);
        UserInput.move(mc, from[0], from[1]);
        UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);
        // A first small step after the press, before the move to the end.
        UserInput.move(mc, from[0] + 6, from[1]);
        UserInput.move(mc, to[0], to[1]);
        UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);
        UserInput.key(mc, GLFW.GLFW_KEY_C, GLFW.GLFW_MOD_CONTROL);
        // The clipboard saved in join is put back by restore.
        assertEquals("meet", mc.keyboardHandler.getClipboard());
    }

    @Test // job 56: the coords line edited on the module's page is what the coords key writes, and it is saved
    void editedCoordsLineIsWhatTheCoordsKeyWrites() throws IOException {
        Path file = keep("noway-messages.json");
        // The coords line is saved before the editor changes it.
        String coords = Messages.TEXT.get("coords");
        undo.add(() -> Messages.TEXT.put("coords", coords));
        set("coordscopy", true);
        Modules.byId("messages").openSettings(null);   // the gear
        // Boxes are 46 px apart from 44 px down, so the fourth one is at 44 + 138 + 18 = 200.
        UserInput.click(mc, 100, 44 + 3 * 46 + 18);   // the fourth box: Coords Copy
        // Ctrl+A selects the old text so typing replaces all of it.
        UserInput.key(mc, GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        UserInput.type(mc, "At {coords}!");
        // Esc closes the page and writes the file.
        UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);
        assertTrue(Files.readString(file).contains("\"coords\": \"At {coords}!\""));

        // J is the coords key; its line appears in chat one tick later.
        UserInput.key(mc, GLFW.GLFW_KEY_J, 0);
        Host.tick(1);
        // The player stands at 0 65 0 in this world; endsWith allows for any prefix before the
        // text.
        assertTrue(lines().get(0).endsWith("At 0 65 0!"), lines().get(0));
    }

    @Test // job 57: a line added in the editor (its drawing stops at a blank) is sent by the key bound to it
    void autoTextLineBoundInTheEditorIsSentByItsKey() throws IOException {
        Path file = keep("noway-autotext.json");
        int entries = AutoText.ENTRIES.size();
        // The undo clears only the entries this test added.
        undo.add(() -> AutoText.ENTRIES.subList(entries, AutoText.ENTRIES.size()).clear());
        set("autotext", true);
        Modules.byId("autotext").openSettings(null);   // the gear
        // The panel is min(w - 20, 620) wide and centred; on a 480 wide screen px is 10.
        int w = mc.screen.width, h = mc.screen.height, px = (w - Math.min(w - 20, 620)) / 2;
        UserInput.click(mc, px + 30, h - 20);   // + ADD LINE, which then waits for the key
        UserInput.key(mc, GLFW.GLFW_KEY_O, 0);
        // The text field starts after a 92 px key box and 4 px gap.
        UserInput.click(mc, px + 14 + 92 + 4 + 10, 58 + 8);   // the line's text field
        UserInput.type(mc, "gg all");
        UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);
        // Esc saves the entry to the file.
        assertTrue(Files.readString(file).contains("\"text\": \"gg all\""));

        // A real press in the world sends the line to the server.
        tap(GLFW.GLFW_KEY_O, 0);
        assertEquals(List.of("gg all"), mc.getConnection().getSentChat());
    }

    @Test // job 57: a bound line needs its exact modifiers, and a second press within its wait is refused
    void autoTextKeyNeedsItsExactModifiersAndWaitsOutItsCooldown() {
        set("autotext", true);
        // The entry keeps its defaults: no modifiers and a 2 second wait.
        AutoText.Entry entry = new AutoText.Entry();   // as the editor leaves it: O, no modifiers, 2 s
        entry.key = GLFW.GLFW_KEY_O;
        entry.text = "gg";
        AutoText.ENTRIES.add(entry);
        undo.add(() -> AutoText.ENTRIES.remove(entry));
        // Holding right Control makes the next O carry the Control modifier, so it does not match
        // an entry without one.
        UserInput.press(mc, GLFW.GLFW_KEY_RIGHT_CONTROL, GLFW.GLFW_MOD_CONTROL);
        tap(GLFW.GLFW_KEY_O, GLFW.GLFW_MOD_CONTROL);
        UserInput.release(mc, GLFW.GLFW_KEY_RIGHT_CONTROL, 0);
        // Nothing was sent while Control was held.
        assertEquals(List.of(), mc.getConnection().getSentChat());
        tap(GLFW.GLFW_KEY_O, 0);
        // The second plain O comes within the 2 seconds and is refused.
        tap(GLFW.GLFW_KEY_O, 0);
        assertEquals(List.of("gg"), mc.getConnection().getSentChat());
        // The refusal is reported as a local chat line, not sent.
        assertTrue(lines().get(0).startsWith("Auto Text: wait "), lines().get(0));
    }

    @Test // job 59: a player's line shows in a bubble over their head
    void playersLineShowsInABubbleOverTheirHead() {
        set("bubbles", true);
        AbstractClientPlayer alex = new AbstractClientPlayer(mc.level, new GameProfile(id("Alex"), "Alex"));
        // Yaw 180 turns Alex back toward the player at the world origin.
        alex.snapTo(0.5, 65, 4.5, 180f, 0f);   // four blocks ahead of the player
        mc.level.addEntity(alex);
        // The undo removes the entity so later tests start with the same world.
        undo.add(() -> mc.level.removeEntity(alex.getId(), Entity.RemovalReason.DISCARDED));
        say("Alex", "over here");
        // Without a rendered frame there is no camera to place the bubble against.
        Host.frame();   // the game renderer places the camera the bubble is seen from
        // The bubble shows the bare text, without the "<Alex>" prefix.
        assertTrue(Drawn.hud(mc).strings().contains("over here"));
    }
}
