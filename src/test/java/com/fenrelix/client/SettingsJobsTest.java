/*
 * Drives the running client through its settings features and checks each change twice: once in
 * the live game or module state, and once in the JSON file the mod keeps in the loader's config
 * folder, which is then read back to show the value survives a start. All tests share one started
 * client and one config folder. So each test first snapshots what it will touch: module switches
 * and options through keepModules, file text, static fields and game options. It puts them back in
 * a finally block. Screens are driven with UserInput clicks at positions recomputed from the
 * screen's own sizing formulas, or from its private layout methods reached by reflection.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;

import com.fenrelix.client.mixin.PackSelectionScreenAccessor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/**
 * JOBS.md "Settings, profiles and files": what the mod writes to the config folder and reads back,
 * and the settings that act on the game's own options. The Controls screen swap (row 142) is
 * ScreenJoinsTest's.
 */
class SettingsJobsTest {
    /**
     * Every file these tests read, write or restore lives under this folder, so putting its files
     * back is what keeps one test from changing the next.
     */
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path MODULES = DIR.resolve("noway.json");

    /**
     * Reads the whole file and parses it as one JSON object. A missing file or a non-object top
     * level throws, so a write that never happened fails the test here.
     */
    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * Every module's switch and settings; the action returned puts them back and writes noway.json.
     * Reading noway.json takes x, y and bg from one blank key (left as the first commit has it), so
     * a test that reads it puts every module back (ServerJobsTest's profile test too).
     */
    static Runnable keepModules() {
        // Each module's options are copied into a fresh Opts through copyFrom rather than kept by
        // reference, so edits a test makes to m.o do not reach the snapshot.
        Map<Modules.Module, Modules.Opts> opts = new HashMap<>();
        Map<Modules.Module, Boolean> on = new HashMap<>();
        for (Modules.Module m : Modules.ALL) {
            Modules.Opts o = new Modules.Opts();
            o.copyFrom(m.o);
            opts.put(m, o);
            on.put(m, m.enabled);
        }
        // The returned action writes the snapshot back into the live modules and only then saves,
        // so the file on disk ends up matching the state before the test as well.
        return () -> {
            opts.forEach((m, o) -> m.o.copyFrom(o));
            on.forEach((m, e) -> m.enabled = e);
            Modules.save();
        };
    }

    /**
     * A path that does not exist is left alone; otherwise the whole tree under it is removed.
     */
    private static void delete(Path dir) throws Exception {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts every child path ahead of its parent, so each directory is
            // already empty when its turn comes; toList collects the walk before any deletion
            // starts.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    @Test // job 134
    void moduleSettingsAreWrittenToNowayJsonAndReadBackOnTheNextStart() throws Exception {
        Host.start();
        // Taken before any change, so the finally block can undo all of them and rewrite
        // noway.json.
        Runnable restore = keepModules();
        Modules.Module fish = Modules.byId("autofish");
        try {
            // Each value differs from the one set below, so an assertion after load can only pass
            // if load replaced it from the file.
            fish.enabled = true;
            fish.o.key = GLFW.GLFW_KEY_J;
            fish.o.val = 42;
            fish.o.flags.put("recast", false);
            Modules.save();   // as every change in the menu does
            // The module is stored under its id, with enabled, key and val at the top of its
            // object and the flags map nested under flags.
            JsonObject saved = json(MODULES).getAsJsonObject("autofish");
            assertTrue(saved.get("enabled").getAsBoolean());
            assertEquals(GLFW.GLFW_KEY_J, saved.get("key").getAsInt());
            assertEquals(42, saved.get("val").getAsInt());
            assertFalse(saved.getAsJsonObject("flags").get("recast").getAsBoolean());

            // Every field is scrambled in memory, so the checks after load prove the values came
            // from disk and not from memory.
            fish.enabled = false;
            fish.o.key = -1;
            fish.o.val = 15;
            fish.o.flags.put("recast", true);
            Modules.load();   // what the next start reads
            assertTrue(fish.enabled);
            assertEquals(GLFW.GLFW_KEY_J, fish.o.key);
            assertEquals(42, fish.o.val);
            // flag reads the same flags map that save wrote under flags.
            assertFalse(fish.flag("recast"));
        } finally {
            restore.run();
        }
    }

    @Test // job 134: a hand-edited field that does not read costs only that module's later fields
    void unreadableFieldSkipsTheRestOfItsModuleOnlyAndUnknownKeysSurvive() throws Exception {
        Host.start();
        Runnable restore = keepModules();
        Modules.Module fish = Modules.byId("autofish"), going = Modules.byId("keepgoing");
        // Both modules are saved switched off first, so a true read later can only have come from
        // the hand edit.
        fish.enabled = false;
        going.enabled = false;
        Modules.save();
        // Exact text from before the edits; the finally block writes it back byte for byte.
        String before = Files.readString(MODULES);
        // Current value of shadow. The edit flips it, so the assertion after load shows whether
        // the field was read.
        boolean shadow = fish.o.shadow;
        try {
            JsonObject root = JsonParser.parseString(before).getAsJsonObject();
            JsonObject f = root.getAsJsonObject("autofish");
            f.addProperty("enabled", true);
            // A string where save writes a number: this is the field that cannot be read.
            f.addProperty("key", "J");
            f.addProperty("shadow", !shadow);
            // A change in another module, which must still be read even though autofish holds a
            // bad field.
            root.getAsJsonObject("keepgoing").addProperty("enabled", true);
            // A top-level key that belongs to no module; the save after load must carry it over.
            root.addProperty("_later", 7);
            Files.writeString(MODULES, root.toString());

            Modules.load();
            assertTrue(fish.enabled);             // read before the bad key
            assertEquals(shadow, fish.o.shadow);  // after it: not read
            assertTrue(going.enabled);
            // Saving after the load must write _later back out, so keys added by hand are not
            // dropped by the next change in the menu.
            Modules.save();
            assertEquals(7, json(MODULES).get("_later").getAsInt());
        } finally {
            // The original text goes back before the reload, so memory matches it again before
            // restore saves.
            Files.writeString(MODULES, before);
            Modules.load();   // forgets "_later"
            restore.run();
        }
    }

    /** The screen's own drawing (small caps) and the join notice stop at the blank; its clicks run. */
    @Test // job 135
    void profileSavedOnTheProfilesScreenBringsItsModulesBackWhenUsed() throws Exception {
        Minecraft mc = Host.start();
        // Profiles live in their own file; its text, or null when absent, decides in finally
        // whether to rewrite or delete it.
        Path file = DIR.resolve("noway-profiles.json");
        String was = Files.exists(file) ? Files.readString(file) : null;
        String current = Profiles.current;
        Runnable restore = keepModules();
        Modules.Module fish = Modules.byId("autofish");
        // Constructed with a null argument and opened directly.
        ProfilesScreen screen = new ProfilesScreen(null);
        mc.setScreen(screen);
        // Mirrors the screen's panel: at most 340 by 280, 8 pixels clear on each side, centred.
        // For a 427 by 240 screen, pw is 340, ph is 224, px is 43 and py is 8.
        int pw = Math.min(screen.width - 16, 340), ph = Math.min(screen.height - 16, 280);
        // n is the profile count before saving, so the new profile is expected at index n.
        int px = (screen.width - pw) / 2, py = (screen.height - ph) / 2, n = Profiles.ALL.size();
        try {
            fish.enabled = true;
            UserInput.click(mc, px + 20, py + 40);   // "+ Save my modules as new profile"
            // The new profile must be appended in memory and in the profiles array of the file at
            // the same index.
            Profiles.Profile saved = Profiles.ALL.get(n);
            JsonObject stored = json(file).getAsJsonArray("profiles").get(n).getAsJsonObject();
            assertEquals(saved.name, stored.get("name").getAsString());
            assertTrue(stored.getAsJsonObject("modules").getAsJsonObject("autofish").get("enabled").getAsBoolean());

            fish.enabled = false;
            // Rows step down 34 pixels each, so row n is hit. With px 43, pw 340, py 8 and n 0,
            // the click lands at (186, 85).
            UserInput.click(mc, px + pw - 14 - 4 * 48 + 4 + 5, py + 66 + n * 34 + 6 + 5);   // "Use" on its row
            // Using the profile must switch autofish back on, as it was when saved.
            assertTrue(fish.enabled);
            assertEquals(saved.name, Profiles.current);
        } finally {
            // Deletes only the profile this test added, and only if the save actually appended
            // one.
            if (Profiles.ALL.size() > n) Profiles.delete(Profiles.ALL.get(n).name);
            Profiles.current = current;
            if (was == null) Files.deleteIfExists(file);
            else Files.writeString(file, was);
            restore.run();
            mc.setScreen(null);
        }
    }

    @Test // job 135: a stored profile without a name is passed over, and the ones after it outlive the next save
    void profilesAfterAnUnreadableOneSurviveTheNextSave() throws Exception {
        Minecraft mc = Host.start();
        Path file = DIR.resolve("noway-profiles.json");
        String was = Files.exists(file) ? Files.readString(file) : null;
        String current = Profiles.current;
        Runnable restore = keepModules();
        // A private static boolean, so getBoolean and setBoolean take null in place of an
        // instance.
        Field loaded = Profiles.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        ProfilesScreen screen = new ProfilesScreen(null);
        try {
            // Two stored profiles: the first has no name and the second, named pvp, follows it.
            Files.writeString(file, "{\"profiles\":[{\"servers\":[]},{\"name\":\"pvp\"}]}");
            loaded.setBoolean(null, false);   // read as at a start
            mc.setScreen(screen);
            int pw = Math.min(screen.width - 16, 340), ph = Math.min(screen.height - 16, 280);
            // Saving a new profile rewrites the whole list, so pvp is present only if reading did
            // not stop at the nameless entry.
            UserInput.click(mc, (screen.width - pw) / 2 + 20, (screen.height - ph) / 2 + 40);   // save as new
            // Every entry written back is expected to carry a name; a nameless one would make
            // getAsString throw here.
            List<String> names = json(file).getAsJsonArray("profiles").asList().stream()
                    .map(e -> e.getAsJsonObject().get("name").getAsString()).toList();
            assertTrue(names.contains("pvp"), names.toString());
        } finally {
            Profiles.current = current;
            if (was == null) Files.deleteIfExists(file);
            else Files.writeString(file, was);
            // The .bak beside the profiles file is deleted as well.
            Files.deleteIfExists(DIR.resolve("noway-profiles.json.bak"));
            // The flag is cleared again and load called, so in-memory profiles come from the
            // restored file rather than the edited one.
            loaded.setBoolean(null, false);
            Profiles.load();
            restore.run();
            mc.setScreen(null);
        }
    }

    /** A layout number of the menu screen (its drawing stops at a blank, its clicks run). */
    private static int layout(MenuScreen menu, String name, int... arg) throws Exception {
        // The overload is chosen by whether an argument was passed: none, or a single int. Only
        // the first extra argument is ever used.
        Method m = arg.length == 0 ? MenuScreen.class.getDeclaredMethod(name)
                : MenuScreen.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        // invoke returns a boxed Integer, which the cast unboxes.
        return (int) (arg.length == 0 ? m.invoke(menu) : m.invoke(menu, arg[0]));
    }

    @Test // job 136
    void accentPickedOnTheMenusSettingsPageIsSavedAndReadOnTheNextStart() throws Exception {
        Minecraft mc = Host.start();
        // The menu opened below is expected only once a world is joined.
        Host.joinWorld();
        Path file = DIR.resolve("noway-theme.json");
        String was = Files.exists(file) ? Files.readString(file) : null;
        int accent = Theme.accent;
        Field tab = MenuScreen.class.getDeclaredField("tab");   // the menu reopens on the page it was left on
        tab.setAccessible(true);
        // Page the menu was on, set back in finally so later tests find the menu where they expect
        // it.
        int tabWas = tab.getInt(null);
        try {
            // One tick lets the game act on the key before the screen is checked.
            UserInput.key(mc, GLFW.GLFW_KEY_RIGHT_SHIFT, 0);
            Host.tick(1);
            MenuScreen menu = assertInstanceOf(MenuScreen.class, mc.screen);
            // Top-bar tab index 2, clicked 9 pixels into its box at the height of the search row.
            UserInput.click(mc, layout(menu, "tbX", 2) + 9, layout(menu, "searchY") + 9);        // settings
            // Third settings row, index 2, clicked 90 pixels along the track and 10 down into the
            // row.
            UserInput.click(mc, layout(menu, "trackX") + 90, layout(menu, "rowY", 2) + 10);     // accent: PICK
            ColorPickerScreen picker = assertInstanceOf(ColorPickerScreen.class, mc.screen);
            // The first edit box among the picker's widgets is taken as the hex field.
            EditBox hex = (EditBox) picker.children().stream().filter(w -> w instanceof EditBox).findFirst().orElseThrow();
            UserInput.click(mc, hex.getX() + 4, hex.getY() + 4);
            // Ctrl+A selects the old text, so the typing replaces it instead of appending to it.
            UserInput.key(mc, GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
            UserInput.type(mc, "#3366CC");
            // Typing alone must already have saved; 0x3366CC is stored as the plain int 3368652.
            assertEquals(0x3366CC, json(file).get("accent").getAsInt());

            // Zeroed, so only the load can bring the colour back.
            Theme.accent = 0;
            Theme.load();
            assertEquals(0x3366CC, Theme.accent);
        } finally {
            if (was == null) Files.deleteIfExists(file);
            else Files.writeString(file, was);
            Theme.accent = accent;
            Theme.load();
            mc.setScreen(null);
            tab.setInt(null, tabWas);
        }
    }

    @Test // job 136: a menu style other than glass (classic) is applied, saved and read back on the next start
    void classicMenuStyleIsKeptAcrossAStart() throws Exception {
        Host.start();
        Path file = DIR.resolve("noway-theme.json");
        String was = Files.exists(file) ? Files.readString(file) : null;
        int style = Theme.style;
        try {
            // setStyle must both apply the style and write it, since nothing else saves before the
            // load.
            Theme.setStyle(Theme.CLASSIC);   // the dev bridge's "theme classic"
            assertTrue(Theme.classic());
            // Set straight back to glass without saving, so classic() is true again only if load
            // reads classic from the file.
            Theme.style = Theme.GLASS;
            Theme.load();
            assertTrue(Theme.classic());
        } finally {
            if (was == null) Files.deleteIfExists(file);
            else Files.writeString(file, was);
            Theme.style = style;
            Theme.load();
        }
    }

    @Test // job 137
    void optionSwitchForcesItsValueAndGivesThePlayersOwnBack() throws Exception {
        Minecraft mc = Host.start();
        Modules.Module light = Modules.byId("lightWeather");
        boolean on = light.enabled;
        // The player's own radius, put back in finally before the module is set back.
        int radius = mc.options.weatherRadius().get();
        Path base = DIR.resolve("noway-options-base.json");
        String was = Files.exists(base) ? Files.readString(base) : null;
        try {
            light.enabled = false;
            // Every switch of enabled is followed by a tick, because the test expects the forcing
            // and the giving back to happen on a tick, not on the field change.
            Host.tick(1);
            mc.options.weatherRadius().set(7);   // the player's own
            light.enabled = true;
            Host.tick(1);
            // While on, the option is forced to 3, and the player's 7 is kept in the base file as
            // a string under the module id.
            assertEquals(3, mc.options.weatherRadius().get());
            assertEquals("7", json(base).get("lightWeather").getAsString());   // kept over a restart
            light.enabled = false;
            Host.tick(1);
            assertEquals(7, mc.options.weatherRadius().get());
            // Once the player's value is given back, the module's entry is gone from the base
            // file.
            assertFalse(json(base).has("lightWeather"));

            // Switched on over the forced value itself: nothing tells the player's own, so the
            // game's default comes back.
            mc.options.weatherRadius().set(3);
            light.enabled = true;
            Host.tick(1);
            light.enabled = false;
            Host.tick(1);
            // 10 is the value the test expects as the game's default.
            assertEquals(10, mc.options.weatherRadius().get());
        } finally {
            // The option is reset first, then the module's old state takes effect on the tick.
            mc.options.weatherRadius().set(radius);
            light.enabled = on;
            Host.tick(1);
            if (was == null) Files.deleteIfExists(base);
            else Files.writeString(base, was);
        }
    }

    /** The numbers are set on the settings page, whose drawing stops at a blank. */
    @Test // job 138
    void inventoriesAndMenusOpenAtTheirOwnGuiScaleAndClosingGivesTheGamesBack() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Window window = mc.getWindow();
        // Both the window's current scale and the option are read, because each is restored
        // separately.
        int scale = window.getGuiScale(), option = mc.options.guiScale().get();
        Runnable restore = keepModules();
        Modules.Module gui = Modules.byId("guiscale");
        try {
            // These modules are switched off, so what the test sees comes from guiscale alone.
            for (String id : List.of("chestsearch", "recipelookup", "pausemenu")) Modules.byId(id).enabled = false;
            // 2 is the game's scale that closing a screen must give back.
            mc.options.guiScale().set(2);
            gui.enabled = true;
            gui.o.nums.put("Inventory", 1);
            gui.o.nums.put("Menus", 0);   // like the game
            mc.setScreen(new InventoryScreen(player));
            assertEquals(1, window.getGuiScale());
            // At scale 1 the screen's width equals the window's pixel width, which shows the
            // inventory was laid out at the new scale.
            assertEquals(window.getScreenWidth(), mc.screen.width);   // laid out at that scale
            // The pause screen counts as Menus, whose 0 leaves the option's 2 in place.
            mc.setScreen(new PauseScreen(true));
            assertEquals(2, window.getGuiScale());
            // Closing from a scaled inventory, rather than from the pause screen, must still give
            // the game's scale back.
            mc.setScreen(new InventoryScreen(player));
            mc.setScreen(null);
            assertEquals(2, window.getGuiScale());
        } finally {
            restore.run();
            mc.setScreen(null);
            mc.options.guiScale().set(option);
            window.setGuiScale(scale);
        }
    }

    /** The folder rows are drawn in small caps (blank table): the list under them is what runs. */
    @Test // job 140
    void packInASubFolderShowsAsItsFolderUntilASearchLooksEverywhere() throws Exception {
        Minecraft mc = Host.start();
        // A folder in the packs directory holding one pack, Blue, with a minimal pack.mcmeta.
        Path folder = mc.getResourcePackDirectory().resolve("nwfolder");
        Files.createDirectories(folder.resolve("Blue"));
        Files.writeString(folder.resolve("Blue/pack.mcmeta"), "{\"pack\":{\"pack_format\":1,\"description\":\"blue\"}}");
        Modules.Module packFolders = Modules.byId("packfolders");
        boolean on = packFolders.enabled;
        PackRepository repo = mc.getResourcePackRepository();
        try {
            packFolders.enabled = true;
            repo.reload();   // the game lists the packs folder again for its pack screen
            PackSelectionScreen screen = new PackSelectionScreen(repo, r -> { }, mc.getResourcePackDirectory(),
                    Component.literal("Resource Packs"));
            mc.setScreen(screen);
            PackSelectionScreenAccessor lists = (PackSelectionScreenAccessor) screen;
            // Ids of the entries in the screen's available list, read through the mixin accessor.
            List<String> left = lists.noway$available().children().stream().map(e -> e.getPackId()).toList();
            // The folder shows as one entry under a noway-folder: id, while the pack inside it
            // stays hidden.
            assertTrue(left.contains("noway-folder:nwfolder"), left.toString());
            assertFalse(left.contains("file/nwfolder/Blue"), left.toString());

            // The search box is clicked at the screen's horizontal centre, 28 pixels down.
            UserInput.click(mc, screen.width / 2, 28);   // the search box
            UserInput.type(mc, "blue");
            left = lists.noway$available().children().stream().map(e -> e.getPackId()).toList();
            // Once a query is typed, the pack inside the folder is listed under its own file/ id.
            assertTrue(left.contains("file/nwfolder/Blue"), left.toString());
        } finally {
            packFolders.enabled = on;
            // The folder is removed before the reload, so the repository forgets the pack.
            delete(folder);
            repo.reload();
            mc.setScreen(null);
        }
    }

    /** The styles are picked through the dev bridge (no screen of its own); the module card writes the pack. */
    @Test // job 141
    void studioWritesThePickedStyleAsItsOwnPackWhileItsModuleIsOn() throws Exception {
        Minecraft mc = Host.start();
        // A pack named NW_Pearls whose only texture is the ender pearl, plus the folder the module
        // writes its mixed pack into.
        Path packs = mc.getResourcePackDirectory(), own = packs.resolve("NW_Pearls");
        Path pearl = own.resolve("assets/minecraft/textures/item/ender_pearl.png");
        Path mix = packs.resolve(TextureStudio.PACK_DIR);
        Path cfg = DIR.resolve("noway-texture-studio.json"), library = DIR.resolve("noway-texture-studio");
        // The config text and whether the library folder existed decide how much finally removes.
        String was = Files.exists(cfg) ? Files.readString(cfg) : null;
        boolean hadLibrary = Files.exists(library);
        Modules.Module studio = Modules.byId(TextureStudio.MODULE);
        boolean on = studio.enabled;
        PackRepository repo = mc.getResourcePackRepository();
        try {
            Files.createDirectories(pearl.getParent());
            Files.writeString(own.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":1,\"description\":\"pearls\"}}");
            // A blank 16 by 16 ARGB image; only its bytes matter, since the copy is compared byte
            // for byte.
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", pearl.toFile());
            TextureStudio.dev(mc, "texstudio scan");
            // The scan runs while ticks go on; this waits up to 500 rounds of one tick and a 10 ms
            // sleep for scanning to clear.
            for (int i = 0; i < 500 && TextureStudio.scanning; i++) {
                Host.tick(1);
                Thread.sleep(10);
            }
            TextureStudio.dev(mc, "texstudio pick pearls nw_pearls");

            studio.enabled = true;
            Host.tick(1);
            // With the module on, the picked texture must appear byte for byte in the mixed pack,
            // and that pack must be selected.
            assertArrayEquals(Files.readAllBytes(pearl),
                    Files.readAllBytes(mix.resolve("assets/minecraft/textures/item/ender_pearl.png")));
            assertTrue(repo.getSelectedIds().contains(TextureStudio.PACK_ID));
            studio.enabled = false;
            Host.tick(1);
            // Switching the module off removes the mixed folder and deselects its pack.
            assertFalse(Files.exists(mix));
            assertFalse(repo.getSelectedIds().contains(TextureStudio.PACK_ID));
        } finally {
            // The pick goes back to default before the module's old state is set and ticked.
            TextureStudio.dev(mc, "texstudio pick pearls default");
            studio.enabled = on;
            Host.tick(1);
            if (was == null) Files.deleteIfExists(cfg);
            else Files.writeString(cfg, was);
            delete(own);
            // If the library existed before, only the entry made by this pick is deleted;
            // otherwise the whole library folder goes.
            delete(hadLibrary ? library.resolve("library/pearls/nw_pearls") : library);
            repo.reload();
        }
    }
}
