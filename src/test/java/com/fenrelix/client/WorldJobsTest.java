/*
 * Tests client modules end to end on a started host with a joined world. They press keys, click
 * widgets, move the mouse and tick or render frames, then check what the user would get: HUD
 * strings, gizmos emitted in the world, camera pose and field of view, game options, chat lines,
 * clipboard text, render states and files on disk. The modules and their option maps are shared
 * static state, so each test records the values it changes and puts them back in a finally block.
 * That keeps later tests on the same game instance seeing the settings they started with. Small
 * helpers find and click widgets, turn the mouse, read the newest chat line and collect one
 * frame's gizmos.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrelix.client.mixin.ChatComponentAccessor;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.ClientClockManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/** The world and camera jobs (JOBS.md "World and camera"), driven by the user's keys and clicks. */
class WorldJobsTest {

    /** Clicks the middle of the open screen's widget with this label. */
    private static void press(Minecraft mc, String label) {
        // Matches the widget's message text exactly against the label; if no widget matches,
        // orElseThrow fails the test with NoSuchElementException rather than clicking nothing.
        AbstractWidget w = Screens.getWidgets(mc.screen).stream()
                .filter(b -> b.getMessage().getString().equals(label)).findFirst().orElseThrow();
        // Dividing by 2.0 keeps half pixels, so a widget at x 10 with width 21 is clicked at 20.5.
        UserInput.click(mc, w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    /** Moves the grabbed mouse right by this many window pixels (0.15 degrees of turn each). */
    private static void nudge(Minecraft mc, double pixels) {
        // The current mouse x is in window pixels, but UserInput.move takes GUI-scaled
        // coordinates, so the target is converted by the ratio of scaled to real width.
        Window w = mc.getWindow();
        // Only x changes; y is passed back at its current scaled value so the turn has no pitch
        // part. At 0.15 degrees a pixel, 600 pixels is a 90 degree turn, as the camera tests rely
        // on.
        UserInput.move(mc, (mc.mouseHandler.xpos() + pixels) * w.getGuiScaledWidth() / w.getScreenWidth(),
                mc.mouseHandler.getScaledYPos(w));
    }

    /** Where the camera looks, as a unit vector. */
    private static Vector3f look(Camera camera) {
        // The camera looks down its own negative z axis, so rotating (0, 0, -1) gives the world
        // direction. Yaw 0 gives z = 1 (south) and a 90 degree right turn gives x = -1 (west).
        return camera.rotation().transform(new Vector3f(0, 0, -1));
    }

    /**
     * Returns the text of entry 0 of the chat accessor's list, which the tests treat as the newest
     * line.
     */
    private static String lastChat(Minecraft mc) {
        return ((ChatComponentAccessor) mc.gui.getChat()).noway$all().get(0).content().getString();
    }

    /** The gizmos of one kind that one frame of the game's renderer emitted in the world (InventoryJobsTest reads them too). */
    static <T> List<T> gizmos(Class<T> kind) {
        // Renders a fresh frame before reading, so two calls see two separate frames; a check made
        // after a setting change sees the new setting.
        Host.frame();
        return Gizmos.emitted().stream().filter(kind::isInstance).map(kind::cast).toList();
    }

    /** The block (x, y, z) a gizmo's point lies in. */
    private static List<Integer> block(Vec3 v) {
        // Uses floor, not an int cast, so negative points land in the right block: x -0.5 gives
        // -1, not 0.
        return List.of((int) Math.floor(v.x), (int) Math.floor(v.y), (int) Math.floor(v.z));
    }

    /** The fill colour of each floor square of the frame, by the block it lies in. */
    private static Map<List<Integer>, Integer> squares() {
        Map<List<Integer>, Integer> out = new HashMap<>();
        // Keyed by the block of corner a only; if two rects start in the same block, the later
        // one's fill overwrites the earlier.
        for (Gizmos.Rect r : gizmos(Gizmos.Rect.class)) out.put(block(r.a()), r.style().fill());
        return out;
    }

    /**
     * Like Runnable, but run may throw checked exceptions, so test bodies can read files and sleep
     * without wrapping.
     */
    private interface Body {
        void run() throws Exception;
    }

    /** Runs the body with the waypoint module on, then puts the list, its file and the module back. */
    private static void withWaypoints(Body body) throws Exception {
        // Saves the file's bytes, or null when it is absent, so the finally block can tell between
        // rewriting it and deleting it.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("noway-waypoints.json");
        byte[] saved = Files.exists(file) ? Files.readAllBytes(file) : null;
        // Copies the shared list before the body adds to it; the copy is the snapshot restored
        // below.
        List<Waypoints.Wp> list = new ArrayList<>(Waypoints.LIST);
        Modules.Module m = Modules.byId("waypoints");
        boolean was = m.enabled;
        try {
            m.enabled = true;
            body.run();
        } finally {
            m.enabled = was;
            Minecraft.getInstance().setScreen(null);
            // Clears and refills the static list in place instead of replacing it, so any code
            // holding Waypoints.LIST keeps the same object.
            Waypoints.LIST.clear();
            Waypoints.LIST.addAll(list);
            // A file the body created where none existed is removed; otherwise the earlier
            // contents are written back byte for byte.
            if (saved == null) Files.deleteIfExists(file);
            else Files.write(file, saved);
        }
    }

    /**
     * Opens the waypoint screen with N, names a waypoint, adds it at the player's block, then
     * checks it is saved, labelled with its distance on the HUD and drawn as a beam.
     */
    @Test // job 88
    void waypointKeyAddsAMarkerHereThatTheHudLabelsWithItsDistance() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        withWaypoints(() -> {
            UserInput.key(mc, GLFW.GLFW_KEY_N, 0);
            // One tick lets the game handle the key press and open the screen.
            Host.tick(1);
            // assertInstanceOf both checks and casts the screen; the first widget must be the name
            // box, or the cast fails.
            EditBox name = (EditBox) Screens.getWidgets(assertInstanceOf(WaypointScreen.class, mc.screen)).get(0);
            // Clicks just inside the box so it takes focus before the typed text is sent.
            UserInput.click(mc, name.getX() + 4, name.getY() + 4);
            UserInput.type(mc, "Home");
            press(mc, "ADD HERE");
            assertInstanceOf(WaypointEditScreen.class, mc.screen);
            // A new waypoint is appended, so the last entry is the one just added.
            Waypoints.Wp w = Waypoints.LIST.get(Waypoints.LIST.size() - 1);
            assertEquals(List.of("Home", 0, 65, 0), List.of(w.name, w.x, w.y, w.z));
            assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir()
                    .resolve("noway-waypoints.json")).contains("\"Home\""));

            mc.setScreen(null);
            // From z -9.5 to the block centre at 0.5 is 10 blocks, which gives the label "Home  10
            // m", name and distance joined by two spaces.
            player.snapTo(0.5, 65, -9.5, 0f, 0f);   // ten blocks north, looking south at it
            // Updates the camera so the HUD projects labels from the new position instead of the
            // join spot.
            mc.gameRenderer.getMainCamera().update(mc.getDeltaTracker());
            assertTrue(Drawn.hud(mc).strings().contains("Home  10 m"));
            // The beam is a vertical line through the block centre (x and z at 0.5) that crosses y
            // 65. Its colour is the waypoint's rgb with alpha forced to 0xFF.
            assertTrue(gizmos(Gizmos.Line.class).stream().anyMatch(l -> l.from().x == 0.5 && l.to().z == 0.5
                    && l.from().y < 65 && l.to().y > 65 && l.color() == (0xFF000000 | w.rgb)), "its beam");
        });
    }

    @Test // job 88: the death marker
    void deathMarksItsSpotOnceAndTheNextDeathMovesIt() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        withWaypoints(() -> {
            // Two deaths in turn: the first at x 3.5 records block 3, the second at -4.5 records
            // block -5, since block coordinates are floored.
            for (int x : new int[] {3, -5}) {
                player.snapTo(x + 0.5, 65, 2.5, 0f, 0f);
                mc.setScreen(new DeathScreen(null, false));   // what the game opens on a death
                Host.tick(3);
                press(mc, "deathScreen.respawn");
                Host.tick(1);
                List<Waypoints.Wp> deaths = Waypoints.LIST.stream().filter(w -> w.name.startsWith("Death ")).toList();
                // Only one "Death " waypoint may exist after each respawn, so the second death
                // must move the marker, not add one.
                assertEquals(1, deaths.size());
                // z 2.5 floors to 2, and y stays 65, the block the player stands in.
                assertEquals(List.of(x, 65, 2), List.of(deaths.get(0).x, deaths.get(0).y, deaths.get(0).z));
            }
        });
    }

    /**
     * Places three waypoints that each break a different visibility rule, then changes the range
     * limit to show that range, dimension and the hidden flag are all checked.
     */
    @Test // job 88: the one visibility rule of the labels
    void labelsKeepToTheRangeTheDimensionAndTheVisibleSwitch() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module m = Modules.byId("waypoints");
        // The range option is read outside withWaypoints and restored in the inner finally, since
        // withWaypoints puts back only the list, file and enabled flag.
        int range = m.o.val;
        withWaypoints(() -> {
            try {
                player.snapTo(0.5, 65, 1500.5, 0f, 0f);
                // Far is 1500 blocks south of the origin, beyond a 1 km limit but visible with no
                // limit.
                Waypoints.add(mc, "Far");
                player.snapTo(0.5, 65, 20.5, 0f, 0f);
                Waypoints.add(mc, "Nether").dim = "minecraft:the_nether";
                player.snapTo(0.5, 65, 30.5, 0f, 0f);
                Waypoints.add(mc, "Off").hidden = true;
                // The three markers lie straight south (z 20, 30, 1500), so all are in front of a
                // player at yaw 0.
                player.snapTo(0.5, 65, 0.5, 0f, 0f);   // looking south at all three
                mc.gameRenderer.getMainCamera().update(mc.getDeltaTracker());
                m.o.val = 1;   // "Show up to" 1 km
                // With 1 km, Far fails on range, Nether on dimension and Off on its hidden flag;
                // the pattern needs the name and a space, so other HUD text does not match.
                assertTrue(Drawn.hud(mc).strings().stream().noneMatch(t -> t.matches("(Far|Nether|Off) .*")));
                m.o.val = Waypoints.NO_LIMIT;
                List<String> texts = Drawn.hud(mc).strings();
                // The check needs only "Far  1", so it holds for any distance text that starts
                // with 1 for 1500 m.
                assertTrue(texts.stream().anyMatch(t -> t.startsWith("Far  1")), texts.toString());
                assertTrue(texts.stream().noneMatch(t -> t.matches("(Nether|Off) .*")));
            } finally {
                m.o.val = range;
            }
        });
    }

    /**
     * Shows that with the hologram module on, the name and the distance are drawn as separate
     * strings instead of the single flat label.
     */
    @Test // job 89: a waypoint aimed at opens into the inspector, which stops at a blank (small caps)
    void hologramTagTakesTheFlatLabelsPlaceOffTheCrosshair() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module holo = Modules.byId("waypointholo");
        boolean was = holo.enabled;
        withWaypoints(() -> {
            try {
                // The marker goes at block (5, 65, 0), centre (5.5, 65, 0.5).
                player.snapTo(5, 65, 0.5, 0f, 0f);
                Waypoints.add(mc, "Home");
                // From (0.5, -9.5) the offset is 5 across and 10 ahead, sqrt(125) about 11.2,
                // hence "11 m"; about 27 degrees off the view's centre line.
                player.snapTo(0.5, 65, -9.5, 0f, 0f);   // the marker ahead, well off the crosshair
                mc.gameRenderer.getMainCamera().update(mc.getDeltaTracker());
                holo.enabled = true;
                List<String> texts = Drawn.hud(mc).strings();
                assertTrue(texts.containsAll(List.of("Home", "11 m")), texts.toString());
                // The combined "Home  11 m" form must be absent, proving the hologram replaced the
                // flat label and did not add to it.
                assertFalse(texts.contains("Home  11 m"));
            } finally {
                holo.enabled = was;
            }
        });
    }

    /**
     * Opens the map with M, checks the floor colour appears on screen, then leaves the world and
     * waits for the region images to be written.
     */
    @Test // job 90
    void mapKeyShowsTheWalkedGroundAndLeavingTheWorldSavesIt() throws Exception {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module map = Modules.byId("holomap");
        boolean was = map.enabled;
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("noway-map");
        // Saved regions live under the config directory as noway-map/sp_world/minecraft_overworld.
        File region = dir.resolve("sp_world").resolve("minecraft_overworld").toFile();
        try {
            map.enabled = true;
            UserInput.key(mc, GLFW.GLFW_KEY_M, 0);
            // 120 ticks give the sampler time to cover the chunks round the player before the
            // screen is drawn.
            Host.tick(120);   // a few chunks a tick, all around the player
            assertInstanceOf(HoloMap.MapScreen.class, mc.screen);
            Drawn frame = Drawn.screen(mc, 0, 0);
            // Map colours come without guaranteed alpha, so 0xFF is ORed in to match the opaque
            // pixels of the drawn frame.
            int stone = MapColor.STONE.calculateARGBColor(MapColor.Brightness.NORMAL) | 0xFF000000;
            assertTrue(frame.colours().contains(stone));   // the floor walked over

            // Leaving saves the floor's four regions, four images each, on the map's own thread.
            Host.joinWorld();
            // Polls for up to 300 × 10 ms, about 3 s, stopping early once all 16 images (four
            // regions of four) are present. list() returns null until the directory exists.
            List<String> saved = List.of();
            for (int i = 0; i < 300 && saved.size() < 16; i++) {
                Thread.sleep(10);
                String[] names = region.list();
                if (names != null) saved = Stream.of(names).filter(n -> n.endsWith(".png")).toList();
            }
            // The files are named by region coordinates, so the floor round the origin spans r.0.0
            // and r.-1.-1 among others; the .h file is one of each region's other images.
            assertTrue(saved.containsAll(List.of("r.0.0.png", "r.0.0.h.png", "r.-1.-1.png")), saved.toString());
        } finally {
            map.enabled = was;
            try (var files = Files.walk(dir)) {
                // Reverse order sorts deeper paths first, so files are deleted before the
                // directories that hold them and the whole tree goes.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    /**
     * Leaves the world while the map thread is held busy, so the save runs before an older region
     * file has been read. The saved file must still hold the older pixel.
     */
    @Test // job 90: leaving before a saved region's file has been read in keeps what the file held
    void leavingWhileASavedRegionIsStillLoadingKeepsItsMappedCells() throws Exception {
        Host.start();
        Host.joinWorld();
        Modules.Module map = Modules.byId("holomap");
        boolean was = map.enabled;
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("noway-map");
        Path region = dir.resolve("sp_world").resolve("minecraft_overworld").resolve("r.0.0.png");
        // Reads HoloMap's private static IO executor by reflection, so the test can queue work on
        // the same thread that reads and writes region files.
        Field io = HoloMap.class.getDeclaredField("IO");
        io.setAccessible(true);
        ExecutorService thread = (ExecutorService) io.get(null);
        CountDownLatch busy = new CountDownLatch(1);
        try {
            Files.createDirectories(region.getParent());
            // 256 × 256 is one region image; pixel (250, 250) stands for a cell mapped before and
            // lies far from the player at the origin.
            try (NativeImage im = new NativeImage(256, 256, true)) {
                im.setPixel(250, 250, 0xFF123456);   // mapped on an earlier visit, far outside the view
                im.writeToFile(region);
            }
            // Holds the executor until the latch opens, so the region read queued behind this task
            // cannot start during the ticks below.
            thread.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
            map.enabled = true;
            Host.tick(110);        // the view is sampled; the file's read waits on the busy map thread
            Host.joinWorld();      // leaving saves the region
            // Releases the map thread; the queued read and save now run in turn.
            busy.countDown();
            // get() blocks until this empty task has run, which is queued after the read and the
            // save, so the file is complete before it is checked.
            thread.submit(() -> { }).get();
            try (NativeImage im = NativeImage.read(Files.readAllBytes(region))) {
                assertEquals(0xFF123456, im.getPixel(250, 250));
            }
        } finally {
            // Opening the latch again covers a failure before the first countDown; a second
            // countDown on a zero count does nothing.
            busy.countDown();
            map.enabled = was;
            try (var files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    /**
     * Walks through the bracket keys: second corner without a first, a too-large box, then a valid
     * box that is saved as a file and clears its gizmo.
     */
    @Test // job 91
    void bracketKeysSaveTheColumnsBetweenTwoCornersAsASchematic() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module insp = Modules.byId("inspiration");
        boolean was = insp.enabled;
        Path file = null;
        try {
            insp.enabled = true;
            UserInput.key(mc, GLFW.GLFW_KEY_RIGHT_BRACKET, 0);
            Host.tick(1);
            // Pressing ] before [ reports that point 1 must come first.
            assertTrue(lastChat(mc).endsWith("Set point 1 first."), lastChat(mc));
            UserInput.key(mc, GLFW.GLFW_KEY_LEFT_BRACKET, 0);
            Host.tick(1);
            BlockPos first = new BlockPos(0, 64, 0);   // the block stood on
            // The selected corner is shown by a cuboid gizmo at that block.
            assertTrue(gizmos(Gizmos.Cuboid.class).stream().anyMatch(c -> c.pos().equals(first)), "point 1's box");
            player.snapTo(200.5, 65, 200.5, 0f, 0f);
            UserInput.key(mc, GLFW.GLFW_KEY_RIGHT_BRACKET, 0);
            Host.tick(1);
            // Corners (0, 64, 0) and (200, 64, 200) span 200 − 0 + 1 = 201 columns each way, which
            // is over the limit and reported with those sizes.
            assertTrue(lastChat(mc).contains("That is too big (201 x 201)"), lastChat(mc));

            // x 2.5 and z 1.5 floor to corner (2, 64, 1), giving 3 by 2 columns with point 1 at
            // the origin.
            player.snapTo(2.5, 65, 1.5, 0f, 0f);   // point 1 is still set: another second corner
            UserInput.key(mc, GLFW.GLFW_KEY_RIGHT_BRACKET, 0);
            Host.tick(1);
            // From the bottom of the world to the floor: 3 x 129 x 2, the floor's six stones.
            String said = ((ChatComponentAccessor) mc.gui.getChat()).noway$all().get(1).content().getString();
            // The height 129 runs from the world's bottom up to the floor at 64: 64 − (−64) + 1 =
            // 129. The six blocks are the 3 × 2 floor stones.
            assertTrue(said.matches(".*Saved \\d+\\.schem: 3 x 129 x 2, 6 blocks\\."), said);
            file = FabricLoader.getInstance().getGameDir().resolve("noway").resolve("inspiration")
                    .resolve(said.replaceAll(".*Saved (\\d+\\.schem).*", "$1"));
            assertTrue(Files.size(file) > 0);
            // After a save the point 1 box is no longer emitted.
            assertTrue(gizmos(Gizmos.Cuboid.class).stream().noneMatch(c -> c.pos().equals(first)), "saved: the box goes");
        } finally {
            insp.enabled = was;
            if (file != null) Files.deleteIfExists(file);
        }
    }

    @Test // job 81: chunk borders
    void chunkBordersPostTheCornersOfTheChunkYouStandIn() {
        Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module m = Modules.byId("chunks");
        boolean was = m.enabled;
        // Only lines in the module's own colour, made opaque, count as posts, so other gizmos in
        // the frame are ignored.
        int bright = 0xFF000000 | Modules.rgb(m);
        // A post is a vertical line (same x and z at both ends) of width 3, reduced to x, z,
        // bottom y and top y. The set collapses duplicates, and each get() renders a new frame.
        Supplier<Set<List<Double>>> posts = () -> gizmos(Gizmos.Line.class).stream()
                .filter(l -> l.from().x == l.to().x && l.from().z == l.to().z && l.color() == bright && l.width() == 3f)
                .map(l -> List.of(l.from().x, l.from().z, l.from().y, l.to().y)).collect(Collectors.toSet());
        try {
            m.enabled = true;
            // x -0.5 and z 20.5 floor to chunk (-1, 1), whose corners are x -16 or 0 and z 16 or
            // 32. The section holding y 65 starts at 64, so posts run from 64 − 48 = 16 to 64 + 64
            // = 128.
            player.snapTo(-0.5, 65, 20.5, 0f, 0f);   // chunk (-1, 1); the section from 64, the slab 48 under and 64 over it
            assertEquals(Set.of(List.of(-16.0, 16.0, 16.0, 128.0), List.of(-16.0, 32.0, 16.0, 128.0),
                    List.of(0.0, 16.0, 16.0, 128.0), List.of(0.0, 32.0, 16.0, 128.0)), posts.get());
            m.enabled = false;
            // With the module off, no posts of its colour remain.
            assertEquals(Set.of(), posts.get());
        } finally {
            m.enabled = was;
        }
    }

    @Test // job 81: mob spawn light; its "sky" tick is blank, so the sky numbers never show
    void spawnLightColoursEachFreeFloorBlockByItsLightAndNumbersItsBlockLight() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module m = Modules.byId("spawnlight");
        boolean was = m.enabled;
        // The lantern and the roof are 16 blocks apart on the x axis, so each affects only its own
        // side of the floor.
        BlockPos lantern = new BlockPos(-8, 65, 0), roof = new BlockPos(8, 67, 0);
        try {
            mc.level.setBlockAndUpdate(lantern, Blocks.LANTERN.defaultBlockState());
            mc.level.setBlockAndUpdate(roof, Blocks.STONE.defaultBlockState());
            m.enabled = true;
            // The scan runs on every tenth tick, so ten ticks make sure one has run since the
            // module was turned on.
            Host.tick(10);   // it scans every tenth tick
            // Squares are keyed by the air block above the floor at y 64, so positions use y 65.
            Map<List<Integer>, Integer> squares = squares();
            assertEquals(0x78FF3B30, squares.get(List.of(8, 65, 0)));    // dark under the roof: mobs spawn
            assertEquals(0x69FFC83B, squares.get(List.of(7, 65, 0)));    // out of the lantern's reach, sky light only
            assertEquals(0x3E34D96B, squares.get(List.of(-7, 65, 0)));   // by the lantern
            // The lantern gives light 15, one less per block, so the block next to it at x -7
            // reads 14; the number text sits in that block.
            assertTrue(gizmos(Gizmos.Text.class).stream().anyMatch(t -> t.text().equals("14") && block(t.pos()).equals(List.of(-7, 65, 0))));
        } finally {
            m.enabled = was;
            mc.level.setBlockAndUpdate(lantern, Blocks.AIR.defaultBlockState());
            mc.level.setBlockAndUpdate(roof, Blocks.AIR.defaultBlockState());
            Host.tick(1);
        }
    }

    @Test // job 81: tree place, its "holding" tick off (the stand-in has no sapling item to hold)
    void treePlaceMarksDirtNearASaplingRedAndFreeDirtGreen() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module m = Modules.byId("treeplace");
        // The holding flag is saved too, as the test changes it and restores it in finally.
        boolean was = m.enabled, holding = m.flag("holding");
        // A block built here with the dirt tag, since the module finds dirt by BlockTags.DIRT and
        // not by a named block.
        Block dirt = new Block("dirt", Block.Properties.of().tags(BlockTags.DIRT));   // the stand-in has no dirt block
        List<BlockPos> ground = List.of(new BlockPos(2, 64, 2), new BlockPos(-4, 64, -2), new BlockPos(0, 64, 4));
        // The sapling sits on the third dirt block, so that block is occupied and gets no square.
        BlockPos sapling = new BlockPos(0, 65, 4);
        try {
            ground.forEach(p -> mc.level.setBlockAndUpdate(p, dirt.defaultBlockState()));
            mc.level.setBlockAndUpdate(sapling, Blocks.OAK_SAPLING.defaultBlockState());
            m.enabled = true;
            // Turning holding off lets the scan run without a sapling in the player's hand.
            m.o.flags.put("holding", false);
            // The scan runs on every fifth tick.
            Host.tick(5);   // it scans every fifth tick
            // (2, 65, 2) is two blocks from the sapling in x and z and gets the first colour; (-4,
            // 65, -2), six blocks away in z, gets the second. The map has exactly two entries, so
            // the dirt under the sapling is not marked.
            assertEquals(Map.of(List.of(2, 65, 2), 0x82FF3B30, List.of(-4, 65, -2), 0x4634D96B), squares());
        } finally {
            m.enabled = was;
            m.o.flags.put("holding", holding);
            // The ground goes back to stone, the floor material the other tests expect here.
            ground.forEach(p -> mc.level.setBlockAndUpdate(p, Blocks.STONE.defaultBlockState()));
            mc.level.setBlockAndUpdate(sapling, Blocks.AIR.defaultBlockState());
            Host.tick(1);
        }
    }

    @Test // job 102
    void coordsKeyCopiesWhereThePlayerStandsAndSaysSo() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module coords = Modules.byId("coordscopy");
        boolean was = coords.enabled;
        try {
            coords.enabled = true;
            // Negative coordinates floor away from zero: -7.5 gives -8 and 12.5 gives 12.
            player.snapTo(-7.5, 65, 12.5, 0f, 0f);
            UserInput.key(mc, GLFW.GLFW_KEY_J, 0);
            Host.tick(1);
            // The copied text is the block coordinates separated by single spaces.
            assertEquals("-8 65 12", mc.keyboardHandler.getClipboard());
            assertTrue(lastChat(mc).endsWith("Copied: -8 65 12"), lastChat(mc));
        } finally {
            coords.enabled = was;
        }
    }
    /**
     * Checks that on death the camera leaves the eyes, and that after respawn the HUD stays hidden
     * for the flight and comes back when it ends.
     */
    @Test // job 86 (the flight's first frame: ItemAndCameraJoinsTest)
    void deadCameraLeavesTheEyesForTheBodyAndTheFlightGivesTheHudBack() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module cine = Modules.byId("cinerespawn");
        boolean was = cine.enabled;
        // The flight length in seconds is read so it can be restored after being set to 1.
        int flight = cine.o.val;
        boolean hidden = mc.options.hideGui;
        try {
            cine.enabled = true;
            cine.o.val = 1;   // the shortest flight, one second
            Camera camera = mc.gameRenderer.getMainCamera();
            player.setHealth(0f);
            mc.setScreen(new DeathScreen(null, false));
            Host.tick(1);
            // Real time is slept because the circle's easing follows the clock, not ticks; 0.7 s
            // is well into the 1.6 s ease-in.
            Thread.sleep(700);   // the circle eases in over 1.6 s
            camera.update(mc.getDeltaTracker());
            // More than half a block from the eyes shows the camera has moved off the body.
            assertTrue(camera.position().distanceTo(player.getEyePosition()) > 0.5, "camera at " + camera.position());

            press(mc, "deathScreen.respawn");
            Host.tick(1);
            assertTrue(mc.options.hideGui);   // hidden for the shot
            // 1.05 s is just past the one-second flight, after which the next tick gives the HUD
            // back.
            Thread.sleep(1050);
            Host.tick(1);
            assertFalse(mc.options.hideGui);
        } finally {
            cine.enabled = was;
            cine.o.val = flight;
            player.setHealth(player.getMaxHealth());
            mc.setScreen(null);
            mc.options.hideGui = hidden;
        }
    }

    /**
     * Checks that modules hold their key or option only while on, and that a key set on a module
     * toggles it and its option together.
     */
    @Test // job 87
    void controlModulesHoldTheirKeyOrOptionOnlyWhileOn() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Options o = mc.options;
        Modules.Module sprint = Modules.byId("sprint"), hide = Modules.byId("hidehud");
        List<Modules.Module> all = List.of(Modules.byId("autowalk"), Modules.byId("automine"),
                Modules.byId("cinematic"), sprint, hide);
        // Snapshots all five enabled flags in list order, so the finally loop can restore them by
        // index.
        List<Boolean> was = all.stream().map(m -> m.enabled).toList();
        int key = hide.o.key;
        try {
            // The first three are autowalk, automine and cinematic, which in that order hold
            // forward, attack and smooth camera.
            all.subList(0, 3).forEach(m -> m.enabled = true);
            Host.tick(1);
            assertEquals(List.of(true, true, true), List.of(o.keyUp.isDown(), o.keyAttack.isDown(), o.smoothCamera));
            all.forEach(m -> m.enabled = false);
            Host.tick(1);
            assertEquals(List.of(false, false, false), List.of(o.keyUp.isDown(), o.keyAttack.isDown(), o.smoothCamera));

            sprint.enabled = true;
            Host.tick(1);
            // Sprint alone holds nothing until the player walks forward.
            assertFalse(o.keySprint.isDown());
            UserInput.press(mc, GLFW.GLFW_KEY_W, 0);
            Host.tick(1);
            assertTrue(o.keySprint.isDown());   // sprints while walking forward

            hide.o.key = GLFW.GLFW_KEY_KP_1;    // a key given on its settings page
            for (boolean on : new boolean[] {true, false}) {
                UserInput.press(mc, GLFW.GLFW_KEY_KP_1, 0);
                // Two ticks: the first toggles the module on the key press, the second lets
                // hideGui follow the new state.
                Host.tick(2);                   // toggled, then the option follows
                UserInput.release(mc, GLFW.GLFW_KEY_KP_1, 0);
                Host.tick(1);
                // The first pass turns the module and hideGui on, the second turns both off again.
                assertEquals(List.of(on, on), List.of(hide.enabled, o.hideGui));
            }
        } finally {
            UserInput.release(mc, GLFW.GLFW_KEY_W, 0);
            UserInput.release(mc, GLFW.GLFW_KEY_KP_1, 0);
            // Sprint is forced up directly, since releasing W may leave it held by the module
            // until a tick runs.
            o.keySprint.setDown(false);
            for (int i = 0; i < all.size(); i++) all.get(i).enabled = was.get(i);
            hide.o.key = key;
            // Saves module settings after the restore, so the stored copy matches the restored
            // values.
            Modules.save();
        }
    }

    @Test // job 94 (item physics: ItemAndCameraJoinsTest)
    void freshItemsGlowFadeOutAndThenOnlyValuablesKeepTheHighlight() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module glow = Modules.byId("itemglow"), valuable = Modules.byId("itemhighlight");
        boolean glowWas = glow.enabled, valuableWas = valuable.enabled;
        // The whole config object is swapped for a fresh one below, so the old one is kept to put
        // back.
        ItemGlow.Cfg cfg = ItemGlow.cfg;
        ItemEntityRenderer renderer = new ItemEntityRenderer(new ItemModelResolver());
        ItemEntity diamond = new ItemEntity(mc.level, 3.5, 65, 3.5, new ItemStack(Items.DIAMOND));
        ItemEntity arrow = new ItemEntity(mc.level, 3.5, 65, 2.5, new ItemStack(Items.ARROW));
        try {
            glow.enabled = valuable.enabled = true;
            ItemGlow.cfg = new ItemGlow.Cfg();
            // A fresh diamond at once has the full colour with alpha 0xFF.
            ItemGlow.cfg.rgb = 0x33CC66;   // glows for its default 30 s, fading over the last 5
            assertEquals(0xFF33CC66, renderer.createRenderState(diamond, 0f).outlineColor);
            // 550 ticks is 27.5 s, halfway through the fade from 25 s to 30 s, so each channel is
            // halved: 0x33 → 0x19, 0xCC → 0x66, 0x66 → 0x33.
            for (int i = 0; i < 550; i++) { diamond.tick(); arrow.tick(); }
            assertEquals(0xFF196633, renderer.createRenderState(diamond, 0f).outlineColor);
            // 51 more ticks make 601, past the 600 ticks of the 30 s glow.
            for (int i = 0; i < 51; i++) { diamond.tick(); arrow.tick(); }
            // After the glow the diamond keeps the highlight module's colour, made opaque, while
            // the arrow has no outline.
            assertEquals(valuable.colorVal("Color") | 0xFF000000, renderer.createRenderState(diamond, 0f).outlineColor);
            assertEquals(EntityRenderState.NO_OUTLINE, renderer.createRenderState(arrow, 0f).outlineColor);
        } finally {
            glow.enabled = glowWas;
            valuable.enabled = valuableWas;
            ItemGlow.cfg = cfg;
        }
    }

    @Test // job 96: the shine on a dropped potion is left out; the stand-in's item models never ask for it
    void potionsShineAndSplashOnlyLeavesPlainOnesDull() {
        Host.start();
        Modules.Module m = ShinyPots.M;
        // The splashOnly flag is saved along with the enabled state, as both change.
        boolean was = m.enabled, splashOnly = m.flag("splashOnly");
        // The stack named splash holds a lingering potion; the check shows it still shines with
        // splashOnly on.
        ItemStack potion = new ItemStack(Items.POTION), splash = new ItemStack(Items.LINGERING_POTION);
        try {
            m.enabled = false;
            assertFalse(potion.hasFoil());
            m.enabled = true;
            // Only potions gain the shine; the diamond check shows other items are left alone.
            assertEquals(List.of(true, true, false), List.of(potion.hasFoil(), splash.hasFoil(),
                    new ItemStack(Items.DIAMOND).hasFoil()));
            m.o.flags.put("splashOnly", true);
            // With splashOnly the plain potion goes dull while the other keeps its shine.
            assertEquals(List.of(false, true), List.of(potion.hasFoil(), splash.hasFoil()));
        } finally {
            m.enabled = was;
            m.o.flags.put("splashOnly", splashOnly);
        }
    }

    @Test // job 97: hit colour
    void hitColourRepaintsTheHurtFlashOfTheOverlay() throws Exception {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module m = Modules.byId("hitcolor");
        boolean was = m.enabled;
        int rgb = HitColor.rgb;
        // A new overlay texture is built the way the game's renderer builds its own, and the
        // module repaints it on tick.
        OverlayTexture overlay = new OverlayTexture();   // made once by the game's renderer
        // The private texture field is read by reflection to get at the pixels being repainted.
        Field f = OverlayTexture.class.getDeclaredField("texture");
        f.setAccessible(true);
        NativeImage pixels = ((DynamicTexture) f.get(overlay)).getPixels();
        // Row 8 is read before the change and must stay the same, so only the hurt part is
        // repainted.
        int white = pixels.getPixel(0, 8);
        try {
            m.enabled = true;
            HitColor.rgb = 0x3366FF;
            Host.tick(1);
            // Alpha 0xB2 is kept and only the colour part becomes 0x3366FF.
            assertEquals(List.of(0xB23366FF, white), List.of(pixels.getPixel(0, 0), pixels.getPixel(0, 8)));
            m.o.flags.put("none", true);
            Host.tick(1);
            // With the none flag the hurt pixels become fully transparent zero.
            assertEquals(0, pixels.getPixel(5, 5));
            m.enabled = false;
            Host.tick(1);
            // Turning the module off puts back the game's own hurt colour, with the same 0xB2
            // alpha.
            assertEquals(0xB2FF0000, pixels.getPixel(5, 5));
        } finally {
            m.enabled = was;
            m.o.flags.put("none", false);
            HitColor.rgb = rgb;
        }
    }

    @Test // job 97: spear dash
    void spearKeyRestsOnAnEmptySlotDashesAndGoesBackOnRelease() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module dash = Modules.byId("speardash");
        boolean was = dash.enabled;
        Inventory inv = player.getInventory();
        // An iron sword given a piercing weapon component acts as the spear; slot 1 holds a plain
        // sword for comparison.
        ItemStack spear = new ItemStack(Items.IRON_SWORD);
        spear.set(DataComponents.PIERCING_WEAPON, new PiercingWeapon(true, false));
        try {
            dash.enabled = true;
            inv.setItem(1, new ItemStack(Items.IRON_SWORD));
            inv.setItem(2, spear);
            inv.setSelectedSlot(1);
            // Five ticks let the attack meter fill, so the lunge has something to use.
            Host.tick(5);   // the attack meter fills
            UserInput.press(mc, dash.o.key, 0);
            Host.tick(1);
            // On the key press the selection moves to empty slot 0 to rest on.
            assertEquals(0, inv.getSelectedSlot());   // the empty slot to rest on
            Host.tick(1);
            assertTrue(player.swinging);
            // Strength 0 right after the swing shows the dash spent the full meter.
            assertEquals(0f, player.getAttackStrengthScale(0f));   // the lunge used the meter up
            assertEquals(0, inv.getSelectedSlot());
            UserInput.release(mc, dash.o.key, 0);
            Host.tick(1);
            // Releasing the key goes back to slot 1, the slot selected before the press.
            assertEquals(1, inv.getSelectedSlot());
        } finally {
            UserInput.release(mc, dash.o.key, 0);
            dash.enabled = was;
            inv.setItem(1, ItemStack.EMPTY);
            inv.setItem(2, ItemStack.EMPTY);
            inv.setSelectedSlot(0);
        }
    }

    @Test // job 98 (the shield's status colour: PlayerRenderJoinsTest)
    void sideShieldMovesTheHeldShieldOutDownAndSmaller() {
        Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module m = SideShield.M;
        boolean was = m.enabled;
        // A one-element array lets the anonymous renderer below hand its captured matrix back out.
        Matrix4f[] held = new Matrix4f[1];
        ItemInHandRenderer hands = new ItemInHandRenderer() {
            @Override
            public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, PoseStack pose,
                    SubmitNodeCollector collector, int light) {
                // Copies the pose matrix at the moment the item is drawn, since the pose stack
                // changes after the call returns.
                held[0] = new Matrix4f(pose.last().pose());
            }
        };
        try {
            player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
            m.enabled = false;
            // Drawn with the module off first, giving the plain shield position to measure
            // against.
            hands.renderHandsWithItems(1f, new PoseStack(), null, player, 0xF000F0);
            Vector3f plain = held[0].getTranslation(new Vector3f());
            m.enabled = true;   // at its default offset, 50 %
            hands.renderHandsWithItems(1f, new PoseStack(), null, player, 0xF000F0);
            // The difference of the two translations is the module's own offset.
            Vector3f moved = held[0].getTranslation(new Vector3f()).sub(plain);
            // The off hand is the left one: out to the left and down.
            assertEquals(-0.08f, moved.x, 1e-5f);
            assertEquals(-0.07f, moved.y, 1e-5f);
            // The x scale of the captured matrix gives the shield's shrink factor.
            assertEquals(0.875f, held[0].getScale(new Vector3f()).x, 1e-5f);
        } finally {
            m.enabled = was;
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }
    @Test // job 100 (the HUD hidden for the shot: ScreenJoinsTest)
    void screenshotKeySavesTheCaptureAndReportsItInTheChat() throws Exception {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module shot = Modules.byId("screenshot");
        // Three flags are saved and set off below, so that only saving and the chat report remain.
        boolean was = shot.enabled, hideHud = shot.flag("hideHud"), clip = shot.flag("clipboard"),
                preview = shot.flag("preview");
        Path saved = null;
        try {
            shot.enabled = true;
            shot.o.flags.put("hideHud", false);
            shot.o.flags.put("clipboard", false);
            // The preview's label is set in small caps, whose table is blank: for its 3 s every HUD pass stops there.
            shot.o.flags.put("preview", false);
            // Chat is cleared so the wait loop below can tell when the report arrives.
            mc.gui.getChat().clearMessages(false);
            UserInput.key(mc, GLFW.GLFW_KEY_F2, 0);
            // Waits up to 200 rounds of 10 ms plus a tick, since the file is written on another
            // thread and reported on a later tick.
            for (int i = 0; i < 200 && ((ChatComponentAccessor) mc.gui.getChat()).noway$all().isEmpty(); i++) {
                Thread.sleep(10);
                Host.tick(1);   // the file is written off the game thread, then reported
            }
            String said = lastChat(mc);
            assertTrue(said.startsWith("Screenshot saved: "), said);
            // "Screenshot saved: " is 18 characters, so the rest of the line is the file name in
            // the screenshots directory.
            saved = mc.gameDirectory.toPath().resolve("screenshots").resolve(said.substring(18));
            assertTrue(Files.size(saved) > 0);
        } finally {
            shot.enabled = was;
            shot.o.flags.put("hideHud", hideHud);
            shot.o.flags.put("clipboard", clip);
            shot.o.flags.put("preview", preview);
            if (saved != null) Files.deleteIfExists(saved);
        }
    }

    /**
     * Holding C zooms to the set level, mouse turns slow by the same factor, the wheel steps the
     * level, and release returns the normal view.
     */
    @Test // job 78
    void zoomKeyNarrowsTheViewWhileHeldTheWheelStepsItAndTurnsSlowDown() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module zoom = Modules.byId("zoom");
        boolean was = zoom.enabled;
        int level = zoom.o.val;
        Camera camera = mc.gameRenderer.getMainCamera();
        float fov = mc.options.fov().get();
        try {
            zoom.enabled = true;
            // Level 4 gives a quarter of the base field of view.
            zoom.o.val = 4;
            UserInput.press(mc, GLFW.GLFW_KEY_C, 0);
            Host.tick(1);
            Thread.sleep(100);   // the smooth zoom eases in within 0.1 s
            // A rendered frame is needed for the camera's field of view to take the eased value.
            Host.frame();
            assertEquals(fov / 4, camera.getFov(), 1e-3f);
            nudge(mc, 100);
            Host.tick(1);
            // 100 pixels at 0.15 degrees is 15 degrees, divided by the level 4 gives 3.75 degrees
            // of yaw.
            assertEquals(100 * 0.15f / 4, player.getYRot(), 1e-3f);   // a quarter of the turn
            // One scroll step at the mouse's current position raises the level from 4 to 5, so the
            // view becomes fov / 5.
            UserInput.scroll(mc, mc.mouseHandler.getScaledXPos(mc.getWindow()),
                    mc.mouseHandler.getScaledYPos(mc.getWindow()), 1);   // one step closer
            Thread.sleep(100);
            Host.frame();
            assertEquals(fov / 5, camera.getFov(), 1e-3f);

            UserInput.release(mc, GLFW.GLFW_KEY_C, 0);
            Host.tick(1);
            Thread.sleep(100);
            Host.frame();
            assertEquals(fov, camera.getFov(), 1e-3f);
        } finally {
            // Releasing again covers a failed check above, so the zoom key is never left held for
            // later tests.
            UserInput.release(mc, GLFW.GLFW_KEY_C, 0);
            Host.tick(1);
            zoom.enabled = was;
            zoom.o.val = level;
        }
    }

    @Test // job 79: their values are set on the settings page, which stops at a blank
    void fovTimeAndWeatherChangersShowTheirOwnValuesOnlyWhileOn() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        List<Modules.Module> all = List.of(Modules.byId("fov"), Modules.byId("timechanger"), Modules.byId("weatherchanger"));
        List<Boolean> was = all.stream().map(m -> m.enabled).toList();
        // The weather choice index is saved, as the test sets it to 2.
        int weather = all.get(2).choice("Weather");
        Camera camera = mc.gameRenderer.getMainCamera();
        // A new clock manager reads the same sky time the game shows; at tick 0 it reads 0.
        ClientClockManager clock = new ClientClockManager();   // the clock the sky goes by; at tick 0 here
        try {
            all.forEach(m -> m.enabled = true);
            all.get(2).o.choices.put("Weather", 2);   // THUNDER
            Host.frame();
            assertEquals(90f, camera.getFov(), 1e-3f);   // its default FOV, whatever the option says
            // With the time changer on, the clock reads 6000 ticks.
            assertEquals(6000, clock.getTotalTicks());   // noon of the same day
            assertEquals(List.of(true, true), List.of(mc.level.isRaining(), mc.level.isThundering()));

            all.forEach(m -> m.enabled = false);
            Host.frame();
            // Off again, the camera goes back to the field of view from the game options.
            assertEquals(mc.options.fov().get(), camera.getFov(), 1e-3f);
            assertEquals(0, clock.getTotalTicks());
            assertFalse(mc.level.isRaining());
        } finally {
            for (int i = 0; i < all.size(); i++) all.get(i).enabled = was.get(i);
            // The choice is put back after the enabled flags, as its own field.
            all.get(2).o.choices.put("Weather", weather);
        }
    }

    @Test // job 80: no fog (fullbright: HostStartTest)
    void noFogPushesTheFogPastAnyDrawDistance() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module m = Modules.byId("nofog");
        boolean was = m.enabled;
        // A fresh fog renderer asked directly for the fog values of one frame.
        FogRenderer fog = new FogRenderer();   // the level renderer's, asked each frame
        Camera camera = mc.gameRenderer.getMainCamera();
        try {
            m.enabled = true;
            Host.frame();
            // 12 is the render distance in chunks passed to fog setup.
            FogData d = fog.setupFog(camera, 12, mc.getDeltaTracker(), 0f, mc.level);
            // Each start and end is pushed to 100 000 or 200 000 blocks, beyond any draw distance.
            assertEquals(List.of(100_000f, 200_000f, 100_000f, 200_000f, 200_000f),
                    List.of(d.environmentalStart, d.environmentalEnd, d.renderDistanceStart, d.skyEnd, d.cloudEnd));
            m.enabled = false;
            // With the module off the fog ends at the draw distance, 12 chunks × 16 = 192 blocks.
            assertEquals(192f, fog.setupFog(camera, 12, mc.getDeltaTracker(), 0f, mc.level).environmentalEnd);
        } finally {
            m.enabled = was;
        }
    }

    @Test // job 80: hitboxes
    void hitboxModuleSwitchesTheGamesHitboxView() throws Exception {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module m = Modules.byId("hitbox");
        boolean was = m.enabled;
        // The entry list keeps each debug view's status; the stand-in has no reader for it.
        Field f = DebugScreenEntryList.class.getDeclaredField("statuses");
        f.setAccessible(true);
        Map<?, ?> statuses = (Map<?, ?>) f.get(mc.debugEntries);
        try {
            m.enabled = true;
            Host.tick(1);
            assertEquals(DebugScreenEntryStatus.ALWAYS_ON, statuses.get(DebugScreenEntries.ENTITY_HITBOXES));
            m.enabled = false;
            Host.tick(1);
            assertEquals(DebugScreenEntryStatus.NEVER, statuses.get(DebugScreenEntries.ENTITY_HITBOXES));
        } finally {
            m.enabled = was;
            // One more tick after restoring lets the hitbox view follow the restored flag.
            Host.tick(1);
        }
    }

    @Test // job 82
    void holdingLeftAltTurnsTheCameraAroundThePlayerAndLettingGoBringsItBack() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module m = Modules.byId("perspective");
        boolean was = m.enabled;
        CameraType type = mc.options.getCameraType();
        Camera camera = mc.gameRenderer.getMainCamera();
        try {
            m.enabled = true;
            UserInput.press(mc, GLFW.GLFW_KEY_LEFT_ALT, 0);
            Host.tick(1);
            // Holding left Alt switches to the third-person view from behind.
            assertEquals(CameraType.THIRD_PERSON_BACK, mc.options.getCameraType());
            // 600 pixels at 0.15 degrees a pixel is a 90 degree turn to the right.
            nudge(mc, 600);   // 90 degrees to the right
            Host.tick(1);
            Host.frame();
            assertEquals(0f, player.getYRot());   // the player still faces south
            assertEquals(-1f, look(camera).x, 1e-4f);   // the camera faces west
            // Facing west, behind the player is east, so the camera sits 4 blocks along +x from
            // the eyes.
            assertEquals(0, camera.position().distanceTo(player.getEyePosition().add(4, 0, 0)), 1e-4);   // behind it

            UserInput.release(mc, GLFW.GLFW_KEY_LEFT_ALT, 0);
            Host.tick(1);
            // 200 ms covers the 0.15 s swing back, and the next tick restores the camera type from
            // before.
            Thread.sleep(200);   // the swing home takes 0.15 s
            Host.tick(1);
            assertEquals(type, mc.options.getCameraType());
            Host.frame();
            // z = 1 is the player's own south-facing view again.
            assertEquals(1f, look(camera).z, 1e-4f);
        } finally {
            UserInput.release(mc, GLFW.GLFW_KEY_LEFT_ALT, 0);
            Host.tick(1);
            m.enabled = was;
            mc.options.setCameraType(type);
        }
    }

    @Test // job 83 (the camera at the eyes when the flight starts: ItemAndCameraJoinsTest)
    void f6FliesTheViewTheMouseTurnsItNotThePlayerAndF6OrAHitBringsItHome() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module free = Modules.byId("freecam");
        boolean was = free.enabled;
        Camera camera = mc.gameRenderer.getMainCamera();
        try {
            free.enabled = true;
            // F6 starts the flight; only the camera turns with the mouse, not the player.
            UserInput.key(mc, GLFW.GLFW_KEY_F6, 0);
            Host.tick(1);
            nudge(mc, 600);
            Host.tick(1);
            Host.frame();
            assertEquals(0f, player.getYRot());
            assertEquals(-1f, look(camera).x, 1e-4f);
            UserInput.key(mc, GLFW.GLFW_KEY_F6, 0);
            Host.tick(1);
            // A second F6 ends the flight and the view goes back to first person.
            assertEquals(CameraType.FIRST_PERSON, mc.options.getCameraType());
            Host.frame();
            assertEquals(1f, look(camera).z, 1e-4f);   // the player's own view again

            UserInput.key(mc, GLFW.GLFW_KEY_F6, 0);
            Host.tick(1);
            // While flying, the camera type is third person from behind.
            assertEquals(CameraType.THIRD_PERSON_BACK, mc.options.getCameraType());
            player.hurtTime = 10;   // hit, as the game's damage event leaves the player
            Host.tick(1);
            // A set hurtTime on the next tick counts as a hit and ends the flight.
            assertEquals(CameraType.FIRST_PERSON, mc.options.getCameraType());
        } finally {
            // Stops the flight if a failed check left it running, so later tests start without it.
            if (FreeCam.active) FreeCam.stop(mc, null);
            free.enabled = was;
            player.hurtTime = 0;
        }
    }

    @Test // job 85: the name card is left off, as its small caps stop at a blank
    void afkCinemaFilmsThePlayerFromOutsideUntilTheMouseMoves() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module m = Modules.byId("afkcinema");
        boolean was = m.enabled, name = m.flag("name"), hidden = mc.options.hideGui;
        Camera camera = mc.gameRenderer.getMainCamera();
        try {
            m.enabled = true;
            // The name card is turned off for this test; its flag is saved above and restored in
            // finally.
            m.o.flags.put("name", false);
            Host.tick(1);
            // Sets the module to its idle state at once through dev("idle").
            AfkCinema.dev("idle");   // an hour without input: the test can't wait out the minute
            Host.tick(1);
            assertTrue(mc.options.hideGui);   // hand, chat and hotbar hidden for the film
            // Half a second lets the fade-in move the camera off the player's view.
            Thread.sleep(500);   // the fade-in over the player's own view
            Host.frame();
            // The filming camera stands more than 3 blocks from the eyes.
            assertTrue(camera.position().distanceTo(player.getEyePosition()) > 3, "camera at " + camera.position());

            // A 10 pixel mouse move counts as input and ends the film on the next tick.
            nudge(mc, 10);
            Host.tick(1);
            assertEquals(hidden, mc.options.hideGui);
            Host.frame();
            // The camera is back at the eyes exactly and hideGui is back to its value before.
            assertEquals(0, camera.position().distanceTo(player.getEyePosition()), 1e-6);
        } finally {
            // Resets the module's idle state, so a later test does not begin inside the film.
            AfkCinema.dev("off");
            m.enabled = was;
            m.o.flags.put("name", name);
            mc.options.hideGui = hidden;
        }
    }

    @Test // job 92: block tint
    void tintKeyColoursEveryBlockOfTheKindLookedAtAndAgainPutsItBack() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module m = Modules.byId("blocktint");
        boolean was = m.enabled;
        Path file = FabricLoader.getInstance().getConfigDir().resolve("noway-blocktint.txt");
        byte[] saved = Files.exists(file) ? Files.readAllBytes(file) : null;
        BlockState stone = Blocks.STONE.defaultBlockState();
        try {
            m.enabled = true;
            // Pitch 90 looks straight down, so the block aimed at is the stone floor.
            player.setXRot(90f);   // looking down at the floor
            // The first K press tints stone and the second takes the tint off again.
            for (boolean tinted : new boolean[] {true, false}) {
                UserInput.press(mc, GLFW.GLFW_KEY_K, 0);
                Host.tick(1);
                UserInput.release(mc, GLFW.GLFW_KEY_K, 0);
                Host.tick(1);
                // What a chunk build colours the floor with.
                assertEquals(tinted ? List.of(m.colorVal("Color") | 0xFF000000) : List.of(),
                        mc.getBlockColors().getTintSources(stone).stream().map(s -> s.color(stone)).toList());
                // The tinted kinds are kept in the text file, so stone's id is there only while
                // tinted.
                assertEquals(tinted, Files.readString(file).contains("minecraft:stone"));
            }
        } finally {
            m.enabled = was;
            // The config file is put back as it was or removed if it did not exist before.
            if (saved == null) Files.deleteIfExists(file);
            else Files.write(file, saved);
        }
    }

    @Test // job 92: cobweb colour
    void cobwebsTakeThePickedColourOnlyWhileTheModuleIsOn() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module m = Modules.byId("cobwebcolor");
        boolean was = m.enabled;
        BlockState web = Blocks.COBWEB.defaultBlockState();
        try {
            m.enabled = true;
            // One tick lets the module apply its colour to the cobweb's tint source.
            Host.tick(1);
            assertEquals(m.colorVal("Color") | 0xFF000000, mc.getBlockColors().getTintSources(web).get(0).color(web));
            m.enabled = false;
            // Off again, the same source gives opaque white, which leaves the texture unchanged.
            assertEquals(0xFFFFFFFF, mc.getBlockColors().getTintSources(web).get(0).color(web));
        } finally {
            m.enabled = was;
        }
    }
}
