/*
 * Runs scripted client-side commands for development: tick() checks a text file in the config
 * directory every 20 ticks while the queue is empty, queues its lines, deletes the file, then runs
 * at most one line per tick. Each tick the loop counts down "wait N" pauses and holds "waitrec",
 * "waitcam" and "waitworld" at the head until their condition clears. It only lets "wait" and
 * "shot" run while an overlay is up. A command is matched first by the built-in if-chain in
 * tick(), then by the helper groups chatTest, holoTest and layoutTest, then by other classes' dev
 * hooks, and finally by footage(). State shared between ticks lives in static fields: the queue,
 * the wait counter, the last dev chest, the pending new-world name and seed, and the autoYes
 * countdown that quiet() uses. Commands that change the world hand their work to the integrated
 * server through server.execute, so it runs on the server thread.
 */
package com.fenrelix.client;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Local dev automation. Reads command lines from noway-dev.txt in the config
// dir and runs them, one per tick.
// Commands: a fixed list, see the switch below.
public final class DevScreen {
    /**
     * Only static members are used, so no instance is ever made.
     */
    private DevScreen() {}

    /**
     * The command file; tick() deletes it right after reading, so each write of the file runs
     * once.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("noway-dev.txt");
    /**
     * Lines still to run, in file order; tick() refills it only when it is empty, so a new file
     * waits until the current script has drained.
     */
    private static final Deque<String> QUEUE = new ArrayDeque<>();
    /**
     * Ticks left before the next queued line may run; "wait N" sets it and tick() counts it down
     * before it looks at the queue.
     */
    private static int wait;
    /**
     * Tick counter; the command file is checked only when it is a multiple of 20.
     */
    private static int poll;

    /**
     * Every log line of the dev commands goes through this one logger, with a "[Noway] dev" prefix
     * in the message text.
     */
    private static final Logger LOG = LoggerFactory.getLogger("Noway");

    /** The chat-clicker dry-run switch. Normally false; only the chatclick dev
     *  command turns it on, for one click. */
    public static boolean dryClick;

    // Last spawned dev chest, remembered across commands.
    private static BlockPos devChest;

    // Set once the first command file was read; the scripted session is on.
    private static boolean devActive;
    // Master audio was already muted this session.
    private static boolean muted;

    /**
     * Writes a PNG of the main render target to noway-dev/<name>.png under the config directory.
     */
    private static void shot(Minecraft mc, String name) {
        // Characters other than letters, digits, '_' and '-' are stripped from the name, so "title
        // screen/1" becomes "titlescreen1".
        Path out = FabricLoader.getInstance().getConfigDir().resolve("noway-dev").resolve(name.replaceAll("[^A-Za-z0-9_-]", "") + ".png");
        // The image arrives in a callback, so the directory creation and the write happen there
        // and not in the caller.
        Screenshot.takeScreenshot(mc.getMainRenderTarget(), img -> {
            try {
                java.nio.file.Files.createDirectories(out.getParent());
                img.writeToFile(out);
                LOG.info("[Noway] dev shot {}", out);
            } catch (Exception e) {
                LOG.warn("[Noway] dev shot failed", e);
            } finally {
                // The image is closed in finally, so it is released whether the write succeeded or
                // threw.
                img.close();
            }
        });
    }

    // Console diagnostics for the chat click. "vshot" takes a vanilla
    // screenshot, "chat" opens the chat, "chatclick" clicks the file link.
    private static void chatTest(Minecraft mc, String c) {
        // "vshot" goes through the vanilla screenshot path into the game directory under a fixed
        // file name; the result message is posted back with mc.execute and shown to the player
        // only when one exists.
        if (c.equals("vshot")) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "noway-devtest.png",
                    mc.getMainRenderTarget(), 1, msg -> mc.execute(() -> {
                if (mc.player != null) mc.player.sendSystemMessage(msg);
            }));
            return;
        }
        if (c.equals("chat")) {
            // Opens an empty chat screen; the chatclick step needs an open screen to receive its
            // click.
            mc.setScreen(new ChatScreen("", false));
            return;
        }
        // Find the file link in the left half of the chat by scanning for it.
        int sw = mc.getWindow().getGuiScaledWidth(), sh = mc.getWindow().getGuiScaledHeight();
        // Bounding box of every probe that hit a file link; x1 stays -1 when no probe hit, which
        // the check below uses as "not found".
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = -1, y1 = -1;
        // Every row and every second column of the left half is probed; on a 480x270 scaled window
        // that is 270 * 120 = 32,400 probes.
        for (int y = 0; y < sh; y++)
            for (int x = 0; x < sw / 2; x += 2) {
                var f = new net.minecraft.client.gui.ActiveTextCollector.ClickableStyleFinder(
                        mc.font, x, y);
                // The chat renders its clickable text into the finder, which records the style
                // under the probe point (x, y).
                mc.gui.getChat().captureClickableText(f, sh, mc.gui.getGuiTicks(),
                        net.minecraft.client.gui.components.ChatComponent.DisplayMode.FOREGROUND);
                // Only styles whose click event opens a file count; other links in the chat are
                // ignored.
                if (f.result() != null && f.result().getClickEvent()
                        instanceof net.minecraft.network.chat.ClickEvent.OpenFile) {
                    x0 = Math.min(x0, x); y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x); y1 = Math.max(y1, y);
                }
            }
        // No file link anywhere in the scanned half: log it and stop without clicking.
        if (x1 < 0) { LOG.info("[Noway] dev chatclick: no file link in the chat"); return; }
        // The scan sees the unmoved chat; the click goes where the moved chat
        // draws the link.
        int cx = (x0 + x1) / 2 + ChatWindows.vx, cy = (y0 + y1) / 2 + ChatWindows.vy;
        // The click point is the box centre shifted by the chat window offset; a link spanning x
        // 10..50 and y 200..208 with an offset of (30, -40) gives (30 + 30, 204 - 40) = (60, 164).
        LOG.info("[Noway] dev chatclick: link unmoved {}..{} x {}..{}, drawn at {},{} (move {},{})",
                x0, x1, y0, y1, cx, cy, ChatWindows.vx, ChatWindows.vy);
        // Feed the synthetic click straight to the open screen, with the
        // dry-run switch on for its duration.
        dryClick = true;
        // dryClick stays true only for this one synthetic left click; the finally clears it even
        // when mouseClicked throws.
        try {
            mc.screen.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(cx, cy,
                    new net.minecraft.client.input.MouseButtonInfo(0, 0)), false);
        } finally { dryClick = false; }
    }

    // The layout editor's selection rules, tested without a mouse: every
    // action runs through the view's own mouseClicked/mouseDragged/key.
    private static LayoutView view(Minecraft mc) throws Exception {
        // Returns null unless the layout editor is the open screen; otherwise reads its private
        // "view" field by reflection, and any reflection failure goes up to tick()'s catch.
        if (!(mc.screen instanceof LayoutScreen s)) return null;
        var f = LayoutScreen.class.getDeclaredField("view"); f.setAccessible(true);
        return (LayoutView) f.get(s);
    }
    private static String sel(LayoutView v) {
        // Summary used in every layout log line: how many boxes are picked, the picked set itself,
        // and the view's readout text.
        return v.picked.size() + " picked " + v.picked + ", readout \"" + v.readout() + "\"";
    }
    private static void layoutTest(Minecraft mc, String c) throws Exception {
        // All four layout commands work on the editor's live view, so nothing runs when it is not
        // open.
        LayoutView v = view(mc);
        if (v == null) { LOG.warn("[Noway] dev {}: layout editor not open", c); return; }
        var items = v.items();
        switch (c) {
            case "lsel" -> {
                // Clicks the centre of the first box, then shift-clicks the second box three
                // times, logging after each, so the log shows the selection after a plain click
                // and after toggling one box out and back in.
                if (items.size() < 2) { LOG.warn("[Noway] dev lsel: less than 2 boxes"); return; }
                // bounds gives x, y, width and height as used here, so x + width / 2 and y +
                // height / 2 is the box centre.
                int[] a = v.bounds(items.get(0)), b = v.bounds(items.get(1));
                // Each click is followed by a release, so the next click starts a fresh press and
                // not a drag.
                v.mouseClicked(a[0] + a[2] / 2.0, a[1] + a[3] / 2.0, false); v.mouseReleased();
                LOG.info("[Noway] dev lsel click {}: {}", items.get(0).id(), sel(v));
                v.mouseClicked(b[0] + b[2] / 2.0, b[1] + b[3] / 2.0, true); v.mouseReleased();
                LOG.info("[Noway] dev lsel shift click {}: {}", items.get(1).id(), sel(v));
                v.mouseClicked(b[0] + b[2] / 2.0, b[1] + b[3] / 2.0, true); v.mouseReleased();
                LOG.info("[Noway] dev lsel shift click {} again (out): {}", items.get(1).id(), sel(v));
                v.mouseClicked(b[0] + b[2] / 2.0, b[1] + b[3] / 2.0, true); v.mouseReleased();
                LOG.info("[Noway] dev lsel shift click {} (in again): {}", items.get(1).id(), sel(v));
            }
            case "lframe" -> {
                // Start the frame drag from a free spot near the middle, away
                // from every box, then drag it to the far corner.
                double sx = -1, sy = -1, ex, ey;
                // Searches outward from the window centre in steps of 6: for each radius r it
                // tries the top and bottom rows of the ring, dx from -r to r; the labelled break
                // stops all three loops at the first free point.
                find: for (int r = 0; r < Math.max(v.sw, v.sh); r += 6)
                    for (int dx = -r; dx <= r; dx += 6)
                        for (int dy : new int[] { -r, r }) {
                            double px = v.sw / 2.0 + dx, py = v.sh / 2.0 + dy;
                            // Points within 2 of any window edge are skipped.
                            if (px < 2 || py < 2 || px > v.sw - 2 || py > v.sh - 2) continue;
                            boolean free = true;
                            for (var it : items) {
                                int[] b = v.bounds(it);
                                // A point is free only if it lies outside every box grown by 4 on
                                // the left, right and bottom and by 15 above.
                                if (px >= b[0] - 4 && px < b[0] + b[2] + 4
                                        && py >= b[1] - 15 && py < b[1] + b[3] + 4) { free = false; break; }
                            }
                            if (free) { sx = px; sy = py; break find; }
                        }
                // sx is still -1 when no ring held a free point.
                if (sx < 0) { LOG.warn("[Noway] dev lframe: no free spot"); return; }
                // the far corner on the other side
                ex = sx < v.sw / 2.0 ? v.sw - 1 : 1; ey = sy < v.sh / 2.0 ? v.sh - 1 : 1;
                // The end corner is on the far side on each axis: with sw 400, sh 240 and a start
                // of (190, 150) it is (399, 1). Picked and selected are cleared so the frame
                // result starts from an empty selection.
                v.picked.clear(); v.selected = null;
                v.mouseClicked(sx, sy, false);
                // The first drag goes only halfway, so the log shows what the frame has caught in
                // mid-drag before the final drag.
                v.mouseDragged((sx + ex) / 2, (sy + ey) / 2);
                LOG.info("[Noway] dev lframe {},{} -> half way: {}", (int) sx, (int) sy, sel(v));
                v.mouseDragged(ex, ey);
                v.mouseReleased();
                LOG.info("[Noway] dev lframe -> {},{}: {}", (int) ex, (int) ey, sel(v));
            }
            case "lall" -> {
                // Ctrl+A through the view's key handler, the same path a real key press takes.
                v.key(org.lwjgl.glfw.GLFW.GLFW_KEY_A, org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL);
                LOG.info("[Noway] dev lall ({} boxes on): {}", items.size(), sel(v));
            }
            case "lmove" -> {
                // Nudge and drag the picked boxes, log the readouts, then put
                // every position (and the compass position) back.
                java.util.Map<String, double[]> keep = new java.util.HashMap<>();
                // Every box position is saved by id before anything moves, so the restore step
                // below can put each one back.
                for (var it : items) keep.put(it.id(),
                        new double[] { it.m().o.x, it.m().o.y });
                // The compass position lives in its own config, so it is saved and restored
                // separately from the boxes.
                var cc = CompassConfig.get();
                double cpx = cc.posX, cpy = cc.posY;
                String before = v.readout();
                // shift+right nudge
                v.key(org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT, org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT);
                // Readout after a shift+right nudge of the picked boxes.
                String keyed = v.readout();
                // drag the first picked box 8 down
                var first = items.stream().filter(it -> v.picked.contains(it.id())).findFirst().orElse(null);
                String dragged = "-";
                if (first != null) {
                    int[] b = v.bounds(first);
                    double mx = b[0] + b[2] / 2.0, my = b[1] + b[3] / 2.0;
                    v.mouseClicked(mx, my, false);
                    // An 8-pixel downward drag from the box centre, then release.
                    v.mouseDragged(mx, my + 8);
                    v.mouseReleased();
                    dragged = v.readout() + " / " + sel(v);
                }
                LOG.info("[Noway] dev lmove before: {} | shift+right: {} | drag down 8: {}",
                        before, keyed, dragged);
                // put it back
                for (var it : items) {
                    // The saved x and y are written back to each box's placement by id.
                    var p = keep.get(it.id());
                    it.m().o.x = p[0]; it.m().o.y = p[1];
                }
                // Puts the compass back to its saved position, after which the readout is logged
                // again.
                cc.posX = cpx; cc.posY = cpy;
                LOG.info("[Noway] dev lmove restored: {}", v.readout());
            }
        }
    }

    // Turn the local player to look at a point.
    private static void lookAt(Minecraft mc, Vec3 at) {
        // Needs a local player; the angles come from the vector from the player's eye to the
        // target point.
        LocalPlayer p = mc.player;
        Vec3 eye = p.getEyePosition();
        double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
        // Yaw 0 faces +z: a target one block to the east (dx 1, dz 0) gives atan2(-1, 0) = -90
        // degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
        // The previous-tick angles are set equal to the new ones, so interpolation between ticks
        // has no in-between angles to draw; the head yaw is set too, so it matches the body.
        p.setYRot(yaw); p.yRotO = yaw;
        p.setYHeadRot(yaw);
        p.setXRot(pitch); p.xRotO = pitch;
    }

    private static void holoTest(Minecraft mc, String c) {
        // Every camera and chest command needs a loaded world with a local player.
        if (mc.player == null || mc.level == null) return;
        if (c.equals("mobs")) {
            // Entity scan output is delegated to EntityScan.
            com.fenrelix.client.EntityScan.dev(mc);
        } else if (c.startsWith("lookat ")) {
            // Aim the camera at the closest entity of a type.
            String want = c.substring(7).trim();
            Entity best = null;
            // Picks the nearest entity, by squared distance, whose registry path equals the word,
            // such as "cow" for minecraft:cow; the local player is skipped, and on a tie the first
            // one seen is kept.
            for (Entity e : mc.level.entitiesForRendering())
                if (e != mc.player && net.minecraft.world.entity.EntityType.getKey(e.getType()).getPath().equals(want)
                        && (best == null || e.distanceToSqr(mc.player) < best.distanceToSqr(mc.player))) best = e;
            if (best == null) { LOG.warn("[Noway] dev lookat: no {}", want); return; }
            // Aims at 60% of the entity's bounding box height above its feet.
            lookAt(mc, best.position().add(0, best.getBbHeight() * 0.6, 0));
            LOG.info("[Noway] dev lookat {} at {} m", want, String.format("%.1f", best.distanceTo(mc.player)));
        } else if (c.startsWith("pitch ")) {
            // A non-number throws NumberFormatException, which tick() logs.
            float pitch = Float.parseFloat(c.substring(6).trim());
            mc.player.setXRot(pitch); mc.player.xRotO = pitch;
        } else if (c.startsWith("lookwp ")) {
            // Aim the camera at a saved waypoint by name.
            String want = c.substring(7).trim();
            // The first waypoint whose name matches without regard to case.
            Waypoints.Wp w = com.fenrelix.client.Waypoints.LIST.stream()
                    .filter(x -> x.name.equalsIgnoreCase(want)).findFirst().orElse(null);
            if (w == null) { LOG.warn("[Noway] dev lookwp: no {}", want); return; }
            // Aims at the centre of the waypoint's block column, 1.5 blocks above its y.
            lookAt(mc, new Vec3(w.x + 0.5, w.y + 1.5, w.z + 0.5));
            LOG.info("[Noway] dev lookwp {} at {} {} {}", w.name, w.x, w.y, w.z);
        } else if (c.startsWith("yaw ")) {
            // Sets body yaw, previous yaw and head yaw together, without the pitch.
            float yaw = Float.parseFloat(c.substring(4).trim());
            mc.player.setYRot(yaw); mc.player.yRotO = yaw;
            mc.player.setYHeadRot(yaw);
        } else if (c.equals("chest")) {
            float yaw = mc.player.getYRot();
            // The chest goes two blocks ahead along the facing, rounded to whole blocks: yaw 0
            // gives (0, 2), yaw 90 gives (-2, 0), yaw 45 gives (-1, 1).
            int fx = (int) Math.round(-Math.sin(Math.toRadians(yaw)) * 2);
            int fz = (int) Math.round(Math.cos(Math.toRadians(yaw)) * 2);
            // Offsets are taken from the player's own block.
            BlockPos pos = mc.player.blockPosition().offset(fx, 0, fz);
            // Remembered even without an integrated server, so lookchest and openchest can still
            // aim at it.
            devChest = pos;
            IntegratedServer server = mc.getSingleplayerServer();
            // Only singleplayer can place the blocks.
            if (server == null) return;
            // The dimension is read on the client thread before the work goes to the server
            // thread.
            ResourceKey<Level> dim = mc.level.dimension();
            // The block changes run on the server thread.
            server.execute(() -> {
                ServerLevel lvl = server.getLevel(dim);
                if (lvl == null) return;
                // Stone goes under the chest and the block over it is set to air.
                lvl.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
                lvl.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
                // Clears the block above the chest.
                lvl.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
                // Stops if the placed block has no chest block entity.
                if (!(lvl.getBlockEntity(pos) instanceof ChestBlockEntity be)) return;
                var list = new Item[] { Items.DIAMOND, Items.IRON_INGOT, Items.GOLDEN_APPLE,
                        Items.OAK_LOG, Items.ENDER_PEARL, Items.BREAD, Items.TORCH,
                        Items.DIAMOND_PICKAXE, Items.COBBLESTONE, Items.REDSTONE };
                // Item i goes to slot i*2 + i%3 with count min(max stack, 3 + 7i): i 0 puts 3
                // diamonds in slot 0, i 1 puts 10 iron ingots in slot 3, i 7 puts 1 pickaxe (stack
                // limit 1) in slot 14, and i 9 puts 64 redstone in slot 18.
                for (int i = 0; i < list.length; i++)
                    be.setItem(i * 2 + i % 3, new ItemStack(list[i],
                            Math.min(list[i].getDefaultMaxStackSize(), 3 + i * 7)));
            });
            LOG.info("[Noway] dev chest at {}", pos);
        } else if (c.startsWith("openat ")) {
            // "openat dx dy dz": look at and open a chest at an offset from
            // the player, the same way openchest does.
            String[] o = c.substring(7).trim().split(" ");
            // "openat dx dy dz" needs three integers; with fewer words the index error is logged
            // by tick(). The offset chest then goes through openchest by the recursive call below.
            devChest = mc.player.blockPosition().offset(Integer.parseInt(o[0]),
                    Integer.parseInt(o[1]), Integer.parseInt(o[2]));
            // Reuses the openchest branch, so the aim and the use are done the same way.
            holoTest(mc, "openchest");
        } else if (c.equals("lookchest") || c.equals("openchest")) {
            // Needs a chest position from an earlier "chest" or "openat".
            if (devChest == null) { LOG.warn("[Noway] dev {}: no chest", c); return; }
            Vec3 center = Vec3.atCenterOf(devChest);
            lookAt(mc, center);
            if (c.equals("openchest")) {
                // A main-hand use on the chest's top face at its centre, the same call a
                // right-click on the block makes.
                mc.gameMode.useItemOn(mc.player, net.minecraft.world.InteractionHand.MAIN_HAND,
                        new BlockHitResult(center.add(0, 0.5, 0), Direction.UP, devChest, false));
            }
        }
    }

    // Ticks left in which confirm dialogs are answered with yes.
    private static int autoYes = 0;
    /**
     * Ticks that a screen has stayed open while "waitworld" is at the head of the queue; tick()
     * closes the screen when this reaches 40.
     */
    private static int worldScreenTicks;

    /**
     * Called every tick once a scripted session is on; it releases the mouse, answers a confirm
     * screen while autoYes counts down, and submits a pending create-world screen.
     */
    private static void quiet(Minecraft mc) {
        // Never keep the mouse grabbed during a scripted session.
        if (mc.mouseHandler.isMouseGrabbed()) mc.mouseHandler.releaseMouse();
        // autoYes counts down once per tick even when no confirm screen is open, so 2400 gives
        // about two minutes at 20 ticks a second.
        if (autoYes > 0) {
            autoYes--;
            if (mc.screen instanceof net.minecraft.client.gui.screens.ConfirmScreen cs) {
                // Walks the confirm screen's class and its superclasses for the first field of
                // type BooleanConsumer and calls it with true; autoYes is set to -1 before the
                // call, so the outer loop stops whether the call succeeds or throws.
                for (Class<?> k = cs.getClass(); k != null && autoYes >= 0; k = k.getSuperclass())
                    for (var f : k.getDeclaredFields())
                        if (BooleanConsumer.class.isAssignableFrom(f.getType())) {
                            // Setting autoYes to -1 ends the class walk after this field, and the
                            // break ends the field loop.
                            try { f.setAccessible(true); autoYes = -1;
                                LOG.info("[Noway] dev confirm: yes");
                                ((BooleanConsumer) f.get(cs)).accept(true); }
                            catch (Exception e) { LOG.warn("[Noway] dev confirm failed", e); }
                            break;
                        }
                // After one answer autoYes is 0, so each testworld answers at most one confirm
                // screen; if no callback field was found, the countdown goes on.
                if (autoYes < 0) autoYes = 0;
            }
        }
        // Fill in and submit the create-world screen that newworld or
        // testworld opened (name, seed, onCreate).
        if (newWorldName != null && mc.screen instanceof CreateWorldScreen cws) {
            // Applies the name, seed, survival mode and commands-on to the screen's UI state, then
            // calls its private onCreate by reflection, as the create button would.
            try {
                var ui = cws.getUiState();
                ui.setName(newWorldName);
                ui.setSeed(newWorldSeed);
                ui.setGameMode(net.minecraft.client.gui.screens.worldselection.WorldCreationUiState
                        .SelectedGameMode.SURVIVAL);
                ui.setAllowCommands(true);
                // The private onCreate is looked up on CreateWorldScreen itself.
                var m = CreateWorldScreen.class.getDeclaredMethod("onCreate");
                m.setAccessible(true);
                LOG.info("[Noway] dev newworld {} seed {}", newWorldName, newWorldSeed);
                // The name is cleared before the call, and in the catch, so a screen that stays
                // open is not submitted again on the next tick.
                newWorldName = null;
                m.invoke(cws);
            } catch (Exception e) { newWorldName = null; LOG.warn("[Noway] dev newworld failed", e); }
        }
    }

    // New-world dev step: set this before openFresh and quiet() runs it.
    private static String newWorldName, newWorldSeed;

    /** Run a server command on the integrated server through the command
     *  dispatcher, as the local player when the server knows them, otherwise
     *  as the server. */
    private static void command(Minecraft mc, String cmd) {
        // Needs a singleplayer server and a local player; otherwise it only logs a warning.
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) { LOG.warn("[Noway] dev cmd: no singleplayer"); return; }
        // The UUID is read on the client thread and looked up again on the server thread, where
        // the server's own player object is found.
        java.util.UUID id = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            // Runs as the player when the server lists them, so the player's permissions and
            // position apply; otherwise as the server source.
            CommandSourceStack src = sp != null ? sp.createCommandSourceStack() : server.createCommandSourceStack();
            server.getCommands().performPrefixedCommand(src, cmd);
        });
    }

    // The remaining dev commands; returns false for an unknown command.
    private static boolean footage(Minecraft mc, String c) {
        // Words split on any run of whitespace; a[0] picks the case, and a missing argument throws
        // an index error that tick() logs.
        String[] a = c.split("\\s+");
        switch (a[0]) {
            // Takes everything after "recdir " rather than a[1], so a path with spaces stays
            // whole.
            case "recdir" -> DevFootage.root = Path.of(c.substring(7).trim());
            case "rec" -> {
                // Two forms: five or more words call the overload taking mc and three integers;
                // otherwise a name, an integer and an optional third integer that defaults to 1.
                if (a.length > 4)
                    DevFootage.rec(mc, a[1], Integer.parseInt(a[2]),
                            Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                else
                    DevFootage.rec(a[1], Integer.parseInt(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1);
            }
            // "off" is passed on as 0.
            case "recfps" -> DevFootage.recFps(mc, a[1].equals("off") ? 0 : Integer.parseInt(a[1]));
            // "fly x y z yaw pitch frames [easing]"; the easing word defaults to "inout".
            case "fly" -> DevFootage.fly(mc, Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                    Double.parseDouble(a[3]), Float.parseFloat(a[4]), Float.parseFloat(a[5]),
                    Integer.parseInt(a[6]), a.length > 7 ? a[7] : "inout");
            case "still" -> DevFootage.still(mc, a[1]);
            // "turn" and "aim" share one call; a trailing e in the word sets the fifth argument,
            // and the last argument is true only for the turn pair.
            case "turn", "turne" -> DevFootage.turnTo(mc, Float.parseFloat(a[1]),
                    Float.parseFloat(a[2]), Integer.parseInt(a[3]), a[0].equals("turne"), true);
            case "aim", "aime" -> DevFootage.turnTo(mc, Float.parseFloat(a[1]),
                    Float.parseFloat(a[2]), Integer.parseInt(a[3]), a[0].equals("aime"), false);
            case "move" -> DevFootage.move(mc, Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                    Double.parseDouble(a[3]), Integer.parseInt(a[4]));
            case "aimat" -> {
                // "aimat type frames [height]": turn toward the closest entity of that type.
                net.minecraft.world.entity.Entity best = null;
                // The same nearest-entity-by-registry-path search as "lookat".
                for (var e : mc.level.entitiesForRendering())
                    if (e != mc.player
                            && net.minecraft.world.entity.EntityType.getKey(e.getType()).getPath().equals(a[1])
                            && (best == null || e.distanceToSqr(mc.player) < best.distanceToSqr(mc.player)))
                        best = e;
                if (best == null) { LOG.warn("[Noway] dev aimat: no {}", a[1]); return true; }
                // The optional third argument is the height fraction of the bounding box; the
                // default is 0.6.
                double h = a.length > 3 ? Double.parseDouble(a[3]) : 0.6;
                // aim returns the yaw and pitch toward the point, and these go to turnTo as a[2]
                // frames.
                float[] r = DevFootage.aim(mc, best.position().add(0, best.getBbHeight() * h, 0));
                DevFootage.turnTo(mc, r[0], r[1], Integer.parseInt(a[2]), true, false);
            }
            case "aimchest" -> {
                // With no dev chest the word is still treated as handled, so footage returns true.
                if (devChest == null) return true;
                float[] r = DevFootage.aim(mc, Vec3.atCenterOf(devChest));
                DevFootage.turnTo(mc, r[0], r[1], Integer.parseInt(a[1]), true, false);
            }
            case "mouse" -> DevFootage.mouse(Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                    a.length > 3 ? Integer.parseInt(a[3]) : 0);
            case "mouseoff" -> DevFootage.mouseOff();
            case "size" -> {
                // Restores the window from any maximized state first; then the decoration is
                // removed, the position is set only when X and Y are given, and the size is set
                // last, as in "size 1280 720 0 0".
                long h = mc.getWindow().handle();
                org.lwjgl.glfw.GLFW.glfwRestoreWindow(h);
                // A decoration-less window, sized W H and optionally placed at X Y.
                org.lwjgl.glfw.GLFW.glfwSetWindowAttrib(h,
                        org.lwjgl.glfw.GLFW.GLFW_DECORATED, org.lwjgl.glfw.GLFW.GLFW_FALSE);
                if (a.length > 4) org.lwjgl.glfw.GLFW.glfwSetWindowPos(h,
                        Integer.parseInt(a[3]), Integer.parseInt(a[4]));
                org.lwjgl.glfw.GLFW.glfwSetWindowSize(h, Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            }
            case "open" -> {
                // "open SimpleName" opens com.fenrelix.client.SimpleName with the
                // current screen as parent, or with no arguments.
                try {
                    // Looks the class up in this package. A constructor taking a parent screen is
                    // tried first and a no-argument one only when that is missing; any failure is
                    // logged at info.
                    Class<?> cl = Class.forName("com.fenrelix.client." + a[1]);
                    Object s;
                    try {
                        var k = cl.getDeclaredConstructor(net.minecraft.client.gui.screens.Screen.class);
                        k.setAccessible(true);
                        s = k.newInstance(mc.screen);
                    } catch (NoSuchMethodException e) {
                        var k = cl.getDeclaredConstructor();
                        k.setAccessible(true);
                        s = k.newInstance();
                    }
                    mc.setScreen((net.minecraft.client.gui.screens.Screen) s);
                } catch (Throwable t) { LOG.info("[Noway] dev open {} failed: {}", a[1], t.toString()); }
            }
            case "gscale" -> {
                // The GUI scale is set and the GUI is resized at once, so the new scale takes
                // effect without a window event.
                mc.options.guiScale().set(Integer.parseInt(a[1]));
                mc.resizeGui();
            }
            // Logs the window pixel size, the screen size, the scaled GUI size and the scale
            // factor.
            case "winfo" -> LOG.info("[Noway] dev window {}x{} (screen {}x{}), gui {}x{} scale {}",
                    mc.getWindow().getWidth(), mc.getWindow().getHeight(),
                    mc.getWindow().getScreenWidth(), mc.getWindow().getScreenHeight(),
                    mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                    mc.getWindow().getGuiScale());
            case "cmd" -> {
                // "cmd /gamemode creative": run through the command dispatcher.
                command(mc, c.substring(4).trim());
            }
            case "shulkerpeek" -> ShulkerPeek.dev(c);
            case "ghosteffect" -> {
                if (mc.player == null) return true;
                // Any word other than "blindness" gives darkness; a[2] is the duration in ticks.
                var e = a[1].equals("blindness") ? net.minecraft.world.effect.MobEffects.BLINDNESS
                        : net.minecraft.world.effect.MobEffects.DARKNESS;
                // forceAddEffect with a null source puts the effect on the client's player.
                mc.player.forceAddEffect(new net.minecraft.world.effect.MobEffectInstance(
                        e, Integer.parseInt(a[2])), null);
            }
            case "effects" -> {
                if (mc.player == null) return true;
                // Logs each active effect's duration, whether hasEffect reports it, and its blend
                // factor at partial tick 1.
                for (var e : mc.player.getActiveEffects())
                    LOG.info("[Noway] dev effect {} {}t has={} blend={}", e.getEffect().getRegisteredName(), e.getDuration(),
                            mc.player.hasEffect(e.getEffect()), mc.player.getEffectBlendFactor(e.getEffect(), 1f));
                if (mc.player.getActiveEffects().isEmpty()) LOG.info("[Noway] dev effect none");
            }
            // "newworld NAME [SEED]": open the create-world screen; quiet() fills it in.
            case "newworld" -> { newWorldName = a[1]; newWorldSeed = a.length > 2 ? a[2] : ""; CreateWorldScreen.openFresh(mc, () -> {}); }
            // "newworld NAME [SEED]" stores the name and seed (the seed defaults to empty) before
            // opening the screen, because quiet() fills the screen in on a later tick.
            case "mod" -> {
                // "mod id on|off [x y [scale [bg]]]": set placement and settings.
                Modules.Module m = Modules.byId(a[1]);
                // Any word other than "on" turns the module off; the id must name a module.
                m.enabled = a[2].equals("on");
                // x and y are set only when both are given; scale and bg each need their own
                // further word.
                if (a.length > 4) { m.o.x = Double.parseDouble(a[3]); m.o.y = Double.parseDouble(a[4]); }
                if (a.length > 5) m.o.scale = Integer.parseInt(a[5]);
                if (a.length > 6) m.o.bg = Integer.parseInt(a[6]);
            }
            // "modflag hud show time on" stores the key "show time" with true on module hud; any
            // last word other than "on" stores false.
            case "modflag" -> {
                // "modflag id key...* on|off" joins the middle words as the flag key.
                Modules.byId(a[1]).o.flags.put(
                        String.join(" ", java.util.Arrays.copyOfRange(a, 2, a.length - 1)),
                        a[a.length - 1].equals("on"));
            }
            case "wp" -> {
                // "wp NAME x y z RRGGBB [size]": add a waypoint in the current
                // dimension (name uses '_' for spaces).
                var w = new Waypoints.Wp();
                // Underscores become spaces, so "Home_Base" gives "Home Base"; the colour is read
                // as hex, so "FF8800" is 0xFF8800, and size is optional.
                w.name = a[1].replace('_', ' ');
                w.dim = Waypoints.dim(mc);
                w.x = Integer.parseInt(a[2]); w.y = Integer.parseInt(a[3]); w.z = Integer.parseInt(a[4]);
                // The colour is parsed in base 16.
                w.rgb = Integer.parseInt(a[5], 16);
                if (a.length > 6) w.size = Integer.parseInt(a[6]);
                Waypoints.LIST.add(w);
            }
            case "wpclear" -> Waypoints.LIST.clear();
            case "click" -> {
                // "click fx fy": click the open screen at the given 0-1 screen
                // fractions, in scaled coordinates.
                if (mc.screen == null) return true;
                // Fractions times the scaled size: "click 0.5 0.25" on a 480x270 scaled window
                // clicks (240, 67.5).
                double x = Double.parseDouble(a[1]) * mc.getWindow().getGuiScaledWidth();
                double y = Double.parseDouble(a[2]) * mc.getWindow().getGuiScaledHeight();
                var ev = new net.minecraft.client.input.MouseButtonEvent(x, y,
                        new net.minecraft.client.input.MouseButtonInfo(0, 0));
                // The click may close or replace the screen, so it is checked again before the
                // release.
                mc.screen.mouseClicked(ev, false);
                // Also release, so the screen sees a full press-release pair.
                if (mc.screen != null) mc.screen.mouseReleased(ev);
            }
            case "wheelpick" -> EmoteWheelScreen.dev(mc, a);
            case "menutab" -> {
                // "menutab N": switch the open Noway menu to that tab.
                if (!(mc.screen instanceof MenuScreen ms)) return true;
                try {
                    // Writes the private tab index by reflection; any failure is logged.
                    var f = MenuScreen.class.getDeclaredField("tab");
                    f.setAccessible(true);
                    f.setInt(ms, Integer.parseInt(a[1]));
                } catch (Exception e) { LOG.warn("[Noway] dev menutab", e); }
            }
            case "group" -> {
                // "group groupid [moduleid]": open a group page directly.
                Modules.Module gm = Modules.byId(a[1]);
                // Only a module marked as a group can be opened as a group page.
                if (gm == null || !gm.group) { LOG.warn("[Noway] dev group: no group {}", a[1]); return true; }
                // The page gets a new menu as its parent, and the optional second id is passed as
                // the module to show.
                mc.setScreen(new GroupScreen(gm, new MenuScreen(),
                        a.length > 2 ? Modules.byId(a[2]) : null));
            }
            case "expand" -> {
                // "expand moduleid": expand a module on the open group page.
                if (mc.screen instanceof GroupScreen gs) gs.expand(Modules.byId(a[1]));
            }
            case "menunew" -> {
                if (mc.screen instanceof MenuScreen ms) ms.devNew();
            }
            case "settings" -> {
                // "settings moduleid": open that module's settings.
                Modules.Module m = Modules.byId(a[1]);
                if (m != null) m.openSettings(null);
            }
            case "hold" -> {
                // "hold key on|off": hold or release a movement, jump, sneak,
                // sprint or attack key mapping directly.
                Options o = mc.options;
                // Any unknown key word, "up" included, falls back to the forward key.
                net.minecraft.client.KeyMapping k = switch (a[1]) {
                    case "down" -> o.keyDown;
                    case "left" -> o.keyLeft;
                    case "right" -> o.keyRight;
                    case "jump" -> o.keyJump;
                    case "shift" -> o.keyShift;
                    case "sprint" -> o.keySprint;
                    case "attack" -> o.keyAttack;
                    // Forward is the default.
                    default -> o.keyUp;
                };
                // Any word other than "on" releases the key; the log line then shows the player
                // position and the active emote id, or "-".
                k.setDown(a[2].equals("on"));
                if (mc.player != null) LOG.info("[Noway] dev hold {} {}: pos {} emote {}", a[1], a[2], mc.player.position(), Emotes.active() ? Emotes.current.id : "-");
            }
            case "freecam" -> FreeCam.dev(mc, a);
            case "zoom" -> Modules.devZoom = a[1].equals("on");
            case "title" -> mc.setScreen(new NowayTitleScreen());
            case "titlepress" -> {
                // "titlepress id": fire a title button's press action directly.
                if (!(mc.screen instanceof NowayTitleScreen t) || !t.devPress(a[1])) {
                    // With no title screen open, or when devPress finds no button, it warns and
                    // breaks, so the word still counts as handled.
                    LOG.warn("[Noway] dev titlepress: no button {}", a.length > 1 ? a[1] : ""); break;
                }
                // Log which screen the press left open.
                LOG.info("[Noway] dev titlepress {} from title@{} -> {}", a[1],
                        System.identityHashCode(t),
                        mc.screen == null ? "none" : mc.screen.getClass().getSimpleName());
            }
            // The log after the close gives the class and identity hash of the screen left open,
            // which tells a new instance from the old one.
            case "esc" -> {
                // Close the open screen the way Esc does: only when the screen
                // allows it, through its own onClose().
                if (mc.screen != null && mc.screen.shouldCloseOnEsc()) mc.screen.onClose();
                // Log the screen that is open afterwards.
                LOG.info("[Noway] dev esc -> {}@{}",
                        mc.screen == null ? "none" : mc.screen.getClass().getSimpleName(),
                        System.identityHashCode(mc.screen));
            }
            case "closecontainer" -> { if (mc.player != null) mc.player.closeContainer(); }
            // Any word other than "on" hides the debug overlay.
            case "f3" -> mc.debugEntries.setOverlayVisible(a[1].equals("on"));
            case "whereis" -> {
                // open Where Is? then fill its search box: whereis [term]
                mc.setScreen(new WhereIsScreen(null));
                // The search text is every word after "whereis" joined with single spaces; with
                // none it is empty. It is written into each edit box among the new screen's
                // children.
                String q = String.join(" ", java.util.Arrays.copyOfRange(a, 1, a.length));
                for (var w : mc.screen.children())
                    if (w instanceof net.minecraft.client.gui.components.EditBox b) b.setValue(q);
            }
            case "wheremark" -> {
                // mark the last dev chest; "off" clears the mark
                if (a.length > 1 && a[1].equals("off")) { WhereIs.mark(mc, null); break; }
                if (devChest != null) WhereIs.mark(mc, devChest);
            }
            // "reset" passes null; otherwise the next three words are joined into one string.
            case "lastdeath" -> MoreModules.devDeath(a[1].equals("reset") ? null
                    : a[1] + " " + a[2] + " " + a[3]);
            case "hit", "trade" -> {
                // "hit <entity>" attacks the closest of that type; "trade"
                // interacts with it (right-click).
                net.minecraft.world.entity.Entity best = null;
                // The same nearest-entity search as "lookat", on a[1].
                for (var e : mc.level.entitiesForRendering())
                    if (e != mc.player
                            && net.minecraft.world.entity.EntityType.getKey(e.getType()).getPath().equals(a[1])
                            && (best == null || e.distanceToSqr(mc.player) < best.distanceToSqr(mc.player)))
                        best = e;
                // break ends the case, so the word still counts as handled after the warning.
                if (best == null) { LOG.warn("[Noway] dev {}: no {}", a[0], a[1]); break; }
                if (a[0].equals("hit")) {
                    // Attack through the game mode, then swing the main-hand arm.
                    mc.gameMode.attack(mc.player, best);
                    mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                } else {
                    // An entity hit result on the target is passed with the main hand, as a
                    // right-click on the entity gives.
                    mc.gameMode.interact(mc.player, best,
                            new net.minecraft.world.phys.EntityHitResult(best),
                            net.minecraft.world.InteractionHand.MAIN_HAND);
                }
            }
            // The hex value is masked to 24 bits, so "1FF0000" gives 0xFF0000; the colour is
            // applied at once.
            case "hitrgb" -> { HitColor.rgb = Integer.parseInt(a[1], 16) & 0xFFFFFF; HitColor.apply(); }
            // Sets a server entry whose address is a[1]; "off" clears it.
            case "fakeserver" -> Modules.devServer = a[1].equals("off") ? null
                    : new net.minecraft.client.multiplayer.ServerData("Demo Server", a[1], net.minecraft.client.multiplayer.ServerData.Type.OTHER);
            // The held stack is passed to drop, and the arm swings only when drop returns true.
            case "drop" -> {
                // Drop the held item.
                if (mc.player != null && mc.player.drop(com.fenrelix.client.DropStack.all(false,
                        mc.player.getMainHandItem())))
                    mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            }
            // "off" clears the skin override; anything else must be a UUID string.
            case "skinas" -> DevFootage.skinAs = a[1].equals("off") ? null : java.util.UUID.fromString(a[1]);
            case "chatclear" -> mc.gui.getChat().clearMessages(false);
            case "toastclear" -> mc.getToastManager().clear();
            // "sellsim bar text..." passes every word after a[1] as one message, with the flag
            // true only when a[1] is "bar".
            case "sellsim" -> SellPack.onMessage(String.join(" ",
                    java.util.Arrays.copyOfRange(a, 2, a.length)), a[1].equals("bar"));
            case "selltest" -> SellPack.startTest(a.length > 1 ? a[1] : "");
            case "sellpoll" -> SellPack.devPoll();
            case "sellscreen" -> mc.setScreen(a.length > 1 && a[1].equals("alarm")
                    ? new AlarmScreen(null) : new SellScreen(null));
            case "selltip" -> {
                // "selltip id count": log the SellPack tooltip lines for that
                // stack, added after a line "x".
                java.util.List<net.minecraft.network.chat.Component> l = new java.util.ArrayList<>();
                // A placeholder first line, so the logged list shows which lines the tooltip code
                // added after it.
                l.add(net.minecraft.network.chat.Component.literal("x"));
                // The item id is in the default namespace, so "wheat 64" means minecraft:wheat
                // with count 64.
                SellPack.tooltip(new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getValue(net.minecraft.resources.Identifier.withDefaultNamespace(a[1])),
                        Integer.parseInt(a[2])), l);
                org.slf4j.LoggerFactory.getLogger("noway").info("selltip {}",
                        l.stream().map(net.minecraft.network.chat.Component::getString).toList());
            }
            case "sellhub" -> mc.setScreen(new SellHub(null, a.length > 1 ? Integer.parseInt(a[1]) : 0));
            case "sellmarket" -> { // sell market zoomed on item <id>
                // The hub opens on page 3, then its detail view opens for the item a[1].
                SellHub h = new SellHub(null, 3); mc.setScreen(h); h.openDetail(a[1]);
            }
            case "sellmacro" -> {
                // "dev" makes the macro's opener open the dev chest; "start" starts it; any other
                // word stops it.
                if (a[1].equals("dev")) {     // the opener opens our dev chest
                    SellMacro.opener = () -> holoTest(mc, "openchest"); break; }
                if (a[1].equals("start")) { SellMacro.start(); break; }
                SellMacro.stop("dev");
            }
            case "sellfill" -> {   // fill the inventory with stacks of sellable items
                IntegratedServer sv = mc.getSingleplayerServer();
                java.util.UUID id = mc.player.getUUID();
                // On the server thread, 64 each of six items go into the player's inventory; with
                // no server nothing happens.
                if (sv != null) sv.execute(() -> {
                    ServerPlayer p = sv.getPlayerList().getPlayer(id);
                    if (p == null) return;
                    for (String m : new String[]{ "wheat", "carrot", "potato", "cactus", "bone", "rotten_flesh" })
                        p.getInventory().add(new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
                                .getValue(net.minecraft.resources.Identifier.withDefaultNamespace(m)), 64));
                });
            }
            // Adds an alarm pair of a[1] and a[2], then polls at once.
            case "sellalarm" -> { SellPack.ALARMS.add(new String[] { a[1], a[2] }); SellPack.devPoll(); }
            case "fakemods" -> InstalledMods.devFake(Integer.parseInt(a[1]));
            case "ignoreadd" -> ChatExtras.IGNORED.add(a[1]);
            case "ignoreclear" -> ChatExtras.IGNORED.clear();
            case "inspire" -> {
                if (a[1].equals("1")) Inspiration.first(mc);
                else Inspiration.second(mc);
            }
            case "modlist" -> {
                // dump every module to noway-dev/modules.tsv
                StringBuilder sb = new StringBuilder();
                // One tab-separated line per module: id, name, category, HUD flag, group flag,
                // parent id or empty, and description.
                for (Modules.Module m : Modules.ALL)
                    sb.append(m.id).append('\t').append(m.name).append('\t')
                        .append(Modules.category(m)).append('\t').append(m.isHud()).append('\t')
                        .append(m.group).append('\t').append(m.parent == null ? "" : m.parent.id)
                        .append('\t').append(m.desc).append('\n');
                try {
                    java.nio.file.Path out = FabricLoader.getInstance().getConfigDir()
                            .resolve("noway-dev/modules.tsv");
                    java.nio.file.Files.createDirectories(out.getParent());
                    // The file is overwritten each time, in noway-dev under the config directory.
                    java.nio.file.Files.writeString(out, sb);
                } catch (Exception e) { LOG.warn("[Noway] dev modlist", e); }
            }
            case "theme" -> {
                // A style name that styleOf does not know (a negative result) falls back to style
                // 0.
                int st = Theme.styleOf(a[1]);
                Theme.setStyle(st >= 0 ? st : 0);
            }
            case "glassdemo" -> mc.setScreen(new GlassDemoScreen(mc.screen));
            // The smooth font is used unless the word is "pixel", in any case; with no word it is
            // smooth. The choice is saved and the font cache is reset.
            case "uifont" -> { Theme.smoothFont = a.length < 2 || !"pixel".equalsIgnoreCase(a[1]);
                Theme.save(); PlainFont.reset(); }
            case "fps" -> LOG.info("[Noway] dev fps {} ({})", mc.getFps(),
                    mc.screen == null ? "no screen" : mc.screen.getClass().getSimpleName());
            case "guibench" -> {
                // Average cost of extracting the open screen's GUI render state
                // over N frames.
                if (mc.screen == null) return true;
                // Runs the render-state extraction n times (default 100) with the mouse at the
                // window centre, and logs the average time per frame.
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 100;
                net.minecraft.client.renderer.state.gui.GuiRenderState st =
                        new net.minecraft.client.renderer.state.gui.GuiRenderState();
                int mx = mc.getWindow().getGuiScaledWidth() / 2, my = mc.getWindow().getGuiScaledHeight() / 2;
                long t0 = System.nanoTime();
                for (int i = 0; i < n; i++) {
                    // The state is reset each frame, so the element count after the loop is for
                    // one frame only.
                    st.reset();
                    mc.screen.extractRenderStateWithTooltipAndSubtitles(
                            new net.minecraft.client.gui.GuiGraphicsExtractor(mc, st, mx, my), mx, my, 0f);
                }
                // Average in milliseconds: 250,000,000 ns over 100 frames is 2.50 ms; with n of 0
                // the division gives a non-finite value.
                double ms = (System.nanoTime() - t0) / 1e6 / n;
                // A one-element array so the lambda can increase the count.
                int[] els = { 0 };
                st.forEachElement(e -> els[0]++, net.minecraft.client.renderer.state.gui.GuiRenderState.TraverseRange.ALL);
                LOG.info("[Noway] dev guibench {}: {} ms per frame, {} gui elements", mc.screen.getClass().getSimpleName(),
                        String.format("%.2f", ms), els[0]);
            }
            case "menuscroll" -> {
                if (!(mc.screen instanceof MenuScreen) && !(mc.screen instanceof com.fenrelix.client.GroupScreen))
                    return true;
                try {
                    // The field is looked up on the open screen's own class, not on its
                    // superclasses.
                    var f = mc.screen.getClass().getDeclaredField("scroll");
                    f.setAccessible(true);
                    f.setInt(mc.screen, Integer.parseInt(a[1]));
                } catch (Exception e) { LOG.warn("[Noway] dev menuscroll", e); }
            }
            case "unseen" -> {   // re-mark a module unseen: "unseen all" or "unseen id"
                // "unseen all" resets every module marked new; "unseen id" resets only that one;
                // with no word none are reset. Modules are saved either way.
                for (Modules.Module m : Modules.ALL)
                    if (a.length > 1 && (a[1].equals("all") ? m.isNew : m.id.equals(a[1]))) m.seenNew = false;
                Modules.save();
            }
            case "menusearch" -> {
                // Everything after "menusearch " is the search text, spaces included; with nothing
                // after it the text is empty.
                if (mc.screen instanceof MenuScreen ms) ms.devSearch(c.length() > 11 ? c.substring(11) : "");
            }
            case "lockhost" -> ServerLocks.devJoin(a[1]);
            case "block" -> {
                if (a[1].equals("off")) { Modules.setBlocked(null); break; }
                java.util.HashMap<String, String> bm = new java.util.HashMap<>();
                // The reason is the rest of the line after the first place the id text appears:
                // "block chat too loud" maps chat to "too loud"; with no reason it is "test".
                bm.put(a[1], a.length > 2 ? c.substring(c.indexOf(a[1]) + a[1].length()).trim() : "test");
                Modules.setBlocked(bm);
            }
            case "afk" -> AfkCinema.dev(a[1]);
            case "afkshot" -> AfkCinema.devShot = Integer.parseInt(a[1]);
            case "input" -> DevFootage.blockInput = a[1].equals("off");
            case "hud" -> mc.options.hideGui = a[1].equals("off");
            case "tab" -> mc.options.keyPlayerList.setDown(a[1].equals("on"));
            case "holoblock" -> {
                if (a[1].equals("off")) { MakeRoom.DEV.clear(); break; }
                // "holoblock a b c d" adds four integers; "off" clears the list.
                MakeRoom.DEV.add(new int[] { Integer.parseInt(a[1]), Integer.parseInt(a[2]),
                        Integer.parseInt(a[3]), Integer.parseInt(a[4]) });
            }
            case "shield" -> ShieldPacks.select(a[1].equals("off") ? null : a[1]);
            case "respack" -> {
                // Select a resource pack (moved to the top of the selection),
                // then reload the resource packs.
                var repo = mc.getResourcePackRepository();
                // The repository is reloaded first, so a pack just added to the pack folder can be
                // selected.
                repo.reload();
                java.util.List<String> sel = new java.util.ArrayList<>(repo.getSelectedIds());
                // Removing then adding puts the id last in the selection list, even when it was
                // already selected.
                sel.remove(a[1]);
                sel.add(a[1]);
                repo.setSelected(sel);
                LOG.info("[Noway] dev respack: available={} selected={}",
                        repo.getAvailableIds().contains(a[1]), repo.getSelectedIds());
                mc.reloadResourcePacks();
            }
            // Plays the owned emote with that id, or warns when there is none.
            case "emote" -> Emotes.owned().stream().filter(d -> d.id.equals(a[1]))
                    .findFirst().ifPresentOrElse(Emotes::play,
                            () -> LOG.warn("[Noway] dev emote: no {}", a[1]));
            case "flatoff" -> Emotes.flatOff();
            case "remoteemote" -> {
                // Set an emote on the nearest other avatar, as if it came from
                // a remote player; "off" clears it.
                net.minecraft.world.entity.Entity best = null;
                // The nearest avatar other than the local player.
                for (var e : mc.level.entitiesForRendering())
                    if (e instanceof net.minecraft.world.entity.Avatar && e != mc.player
                            && (best == null || e.distanceToSqr(mc.player) < best.distanceToSqr(mc.player)))
                        best = e;
                if (best == null) { LOG.warn("[Noway] dev remoteemote: no other avatar"); return true; }
                // "off" turns the remote flag off and clears that avatar's emote; any other word
                // is set as its emote id.
                Emotes.devRemote = !"off".equals(a[1]);
                Emotes.setRemote(best.getUUID(), "off".equals(a[1]) ? null : a[1], 0);
                LOG.info("[Noway] dev remoteemote {} on {}", a[1], best.getUUID());
            }
            case "itemsat" -> {
                // "itemsat dist [item*count,...]": drop item entities on the
                // ground in a row in front of the player, through the
                // singleplayer server. Defaults to one diamond sword.
                IntegratedServer server = mc.getSingleplayerServer();
                if (server == null) return true;
                // The row centre is d blocks ahead: x minus sin(yaw) times d and z plus cos(yaw)
                // times d, so yaw 0 and d 3 place it 3 blocks toward +z.
                double d = Double.parseDouble(a[1]);
                float yaw = mc.player.getYRot();
                double x = mc.player.getX() - Math.sin(Math.toRadians(yaw)) * d;
                double z = mc.player.getZ() + Math.cos(Math.toRadians(yaw)) * d;
                ResourceKey<Level> dim = mc.level.dimension();
                // "stone*32,diamond" is two entries; with no list, one diamond sword.
                String[] items = a.length > 2 ? a[2].split(",") : new String[] { "diamond_sword" };
                server.execute(() -> {
                    ServerLevel lvl = server.getLevel(dim);
                    if (lvl == null) return;
                    for (int i = 0; i < items.length; i++) {
                        Item item = BuiltInRegistries.ITEM.getValue(
                                net.minecraft.resources.Identifier.withDefaultNamespace(items[i].split("\\*")[0]));
                        // The text after '*' is the count, so "stone*32" gives 32; with no '*' the
                        // count is 1.
                        int n = items[i].contains("*") ? Integer.parseInt(items[i].split("\\*")[1]) : 1;
                        ItemStack st = new ItemStack(item, n);
                        // a diamond sword gets damage and enchantments
                        if (item == Items.DIAMOND_SWORD) {
                            // Damage 400, then Sharpness 5, Unbreaking 3 and Looting 3 from the
                            // level's enchantment registry.
                            st.setDamageValue(400);
                            net.minecraft.core.Registry<net.minecraft.world.item.enchantment.Enchantment> reg;
                            // Any failure in the lookup is swallowed, so the sword still drops
                            // without the enchantments that were not yet added.
                            try {
                                reg = lvl.registryAccess().lookupOrThrow(
                                        net.minecraft.core.registries.Registries.ENCHANTMENT);
                                st.enchant(reg.getOrThrow(net.minecraft.world.item.enchantment.Enchantments.SHARPNESS), 5);
                                st.enchant(reg.getOrThrow(net.minecraft.world.item.enchantment.Enchantments.UNBREAKING), 3);
                                st.enchant(reg.getOrThrow(net.minecraft.world.item.enchantment.Enchantments.LOOTING), 3);
                            } catch (Throwable ignored) {}
                        }
                        // Entries are spaced 1.3 apart, centred on the row: three items get
                        // offsets -1.3, 0 and 1.3.
                        double ox = (i - (items.length - 1) / 2.0) * 1.3;
                        // The offset is applied along (cos yaw, sin yaw), which is at right angles
                        // to the facing direction used above.
                        double ix = x + Math.cos(Math.toRadians(yaw)) * ox;
                        double iz = z + Math.sin(Math.toRadians(yaw)) * ox;
                        // The item rests 0.05 above the top motion-blocking, non-leaf block of its
                        // column, with zero velocity.
                        int y = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                (int) Math.floor(ix), (int) Math.floor(iz));
                        // Rest the item on the ground, without motion.
                        ItemEntity e = new ItemEntity(lvl, ix, y + 0.05, iz, st, 0, 0, 0);
                        // The item is marked never to be picked up, so it stays in place for the
                        // footage.
                        e.setNeverPickUp();    // stays put
                        lvl.addFreshEntity(e);
                    }
                });
            }
            // Unknown words return false; every other case, even one that returns early, reports
            // true.
            default -> { return false; }
        }
        return true;
    }

    /**
     * Called once per client tick; it handles muting, reading the file, the session helpers, the
     * waits, and then runs at most one queued line.
     */
    public static void tick(Minecraft mc) {
        // Development sessions mute master audio once per session, so a later
        // in-game master adjustment is not fought afterward.
        if (!muted && FabricLoader.getInstance().isDevelopmentEnvironment()) {
            // The flag is set before the volume change, so the mute runs once per run and a later
            // change by hand stays.
            muted = true;
            mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0.0);
        }
        // Checked every 20 ticks and only with an empty queue; a read failure is ignored and
        // leaves the queue empty.
        if (++poll % 20 == 0 && QUEUE.isEmpty() && Files.exists(FILE)) {
            // The file is deleted right after its lines are queued, so the same script is not read
            // twice.
            try { QUEUE.addAll(Files.readAllLines(FILE)); Files.delete(FILE); } catch (Exception ignored) {}
            // The first file read turns on the session, which blocks real input and centres the
            // virtual mouse; nothing in this class turns devActive off again.
            if (!devActive) {
                devActive = true;
                // Block real input for the whole scripted session.
                DevFootage.blockInput = true;
                DevFootage.mouse(0.5, 0.5, 0);
            }
        }
        // During a scripted session every tick answers confirm prompts and
        // keeps the mouse released.
        if (devActive) {
            // Confirm answering, mouse release and PackE's tick run only in a session; DevShop
            // ticks every time.
            quiet(mc);
            PackE.tick(mc);
        }
        DevShop.tick(mc);
        // The countdown runs before the queue is looked at, so "wait 5" skips the next five ticks.
        if (wait > 0) { wait--; return; }
        String head = QUEUE.peek();
        if (head != null) head = head.trim();
        // waitrec and waitcam stay at the head of the queue while their recorder or camera is
        // busy.
        if ("waitrec".equals(head) && DevFootage.busy()) return;
        if ("waitcam".equals(head) && DevFootage.camBusy()) return;
        // World loaded but a screen still open: the screen gets 40 ticks to go away by itself
        // before it is closed here.
        if ("waitworld".equals(head) && mc.player != null && mc.level != null
                && mc.getOverlay() == null && mc.screen != null) {
            // At 40, a death screen respawns the player first, then the screen is closed and the
            // count starts over.
            if (++worldScreenTicks == 40) {
                LOG.info("[Noway] dev waitworld: clearing {}", mc.screen.getClass().getSimpleName());
                // A screen still open after 40 ticks is closed (after a respawn
                // for the death screen), then the wait for the world goes on.
                if (mc.screen instanceof DeathScreen) mc.player.respawn();
                // Closing the screen lets the waitworld check below pass on a later tick.
                mc.setScreen(null);
                worldScreenTicks = 0;
            }
            return;
        }
        // Otherwise waitworld keeps waiting while there is no player or level, a screen is open,
        // or an overlay is up.
        if ("waitworld".equals(head) && (mc.player == null || mc.level == null
                || mc.screen != null || mc.getOverlay() != null)) return;
        // Reached only when no screen-closing wait is in progress, so the 40-tick count starts
        // fresh for the next waitworld.
        if (head != null) worldScreenTicks = 0;
        // A wait line whose condition has cleared is removed; nothing else runs on that tick.
        boolean waiter = "waitrec".equals(head) || "waitcam".equals(head) || "waitworld".equals(head);
        if (waiter) {
            QUEUE.poll();
            return;
        }
        // While an overlay is up, only "wait" and "shot" commands run.
        String next = QUEUE.peek();
        // Under an overlay, such as the resource reload, only "wait N" and "shot name" may run;
        // other lines stay queued.
        if (mc.getOverlay() != null && (next == null
                || (!next.trim().startsWith("wait ") && !next.trim().startsWith("shot ")))) return;
        String c = QUEUE.poll();
        // Blank lines are removed and use up a tick with nothing run.
        if (c == null || c.isBlank()) return;
        c = c.trim();
        // Every command is logged before it runs, so a failure can be matched to its line.
        LOG.info("[Noway] dev: {}", c);
        try {
            // The built-in commands are tested first by exact word or prefix; the helper groups,
            // the other classes' dev hooks and footage come after, in that order.
            if (c.startsWith("wait ")) {
                // "wait N": pause the command queue for N ticks.
                wait = Integer.parseInt(c.substring(5).trim());
            } else if (c.equals("access")) mc.setScreen(new AccessibilityOptionsScreen(
                    mc.screen, mc.options));
            else if (c.equals("options")) mc.setScreen(new OptionsScreen(
                    mc.screen, mc.options, mc.level != null));
            else if (c.equals("multi")) mc.setScreen(new JoinMultiplayerScreen(mc.screen));
            else if (c.startsWith("srvdrag ")) {
                // "srvdrag a b c" sets three numbers; "off" clears them.
                String[] a = c.substring(8).trim().split(" "); // three numbers, or "off"
                ServerDrag.fake =
                        a[0].equals("off") ? null
                        : new double[] { Double.parseDouble(a[0]), Double.parseDouble(a[1]),
                                Double.parseDouble(a[2]) };
            } else if (c.equals("video")) mc.setScreen(new VideoSettingsScreen(
                    mc.screen, mc, mc.options));
            else if (c.equals("close")) mc.setScreen(null);
            else if (c.equals("pause")) mc.pauseGame(false);
            else if (c.startsWith("pausemods ") && mc.screen != null) {
                // Adds k dummy buttons to the open screen, stacked 22 apart from y 10: k of 3
                // gives y 10, 32 and 54.
                int k = Integer.parseInt(c.substring(10).trim());
                // Widgets are added through the ScreenInvoker mixin interface on the open screen.
                for (int i = 0; i < k; i++)
                    ((com.fenrelix.client.mixin.ScreenInvoker) mc.screen).noway$addWidget(Button
                            .builder(Component.literal("Fake Mod " + (i + 1)), b -> {})
                            .bounds(10, 10 + i * 22, 98, 20).build());
            } else if (c.startsWith("pauseicons ") && mc.screen != null) {
                // Adds k square buttons labelled A, B, C and so on in a row 24 apart, starting 60
                // left of centre at a quarter of the height plus 72.
                int k = Integer.parseInt(c.substring(11).trim());
                for (int i = 0; i < k; i++)
                    ((com.fenrelix.client.mixin.ScreenInvoker) mc.screen).noway$addWidget(Button
                            .builder(Component.literal(String.valueOf((char) ('A' + i))), b -> {})
                            .bounds(mc.screen.width / 2 - 60 + i * 24, mc.screen.height / 4 + 72, 20, 20).build());
            }
            else if (c.startsWith("world ")) mc.createWorldOpenFlows()
                    .openWorld(c.substring(6).trim(), () -> {});
            else if (c.equals("items")) GroundItemHover.devItems(mc);
            else if (c.startsWith("imscreen")) {
                // "imscreen [id [key|- [index]]]": "-" for the second word means none, and a third
                // word opens the advanced view at that index.
                String[] p = c.split(" ");
                // A missing id or key is passed as null.
                var s = ItemModelScreen.open(mc.screen, p.length > 1 ? p[1] : null, p.length > 2 && !p[2].equals("-") ? p[2] : null);
                mc.setScreen(p.length > 3 ? s.advanced(Integer.parseInt(p[3])) : s);
            }
            else if (c.startsWith("imset ")) {            // imset <id> <key|pattern> <idx>
                String[] p = c.split(" ");
                // A key with a colon is kept as it is; otherwise underscores become spaces. The
                // model is saved after each change.
                ItemModel.set(p[1], p[2].contains(":") ? p[2] : p[2].replace('_', ' '), Integer.parseInt(p[3]));
                ItemModel.save();
            }
            else if (c.startsWith("imreset ")) { ItemModel.reset(c.substring(8).trim()); ItemModel.save(); }
            else if (c.equals("use")) { if (mc.player != null) mc.gameMode.useItem(mc.player, net.minecraft.world.InteractionHand.MAIN_HAND); }
            else if (c.equals("recipexfer")) RecipeLookup.devTransfer();
            else if (c.equals("recipebook")) RecipeLookup.devBook();
            else if (c.startsWith("recipe ")) RecipeLookup.devQuery(c.substring(7));
            else if (c.equals("inv") && mc.player != null) mc.setScreen(new InventoryScreen(mc.player));
            else if (c.equals("wheel")) mc.setScreen(new EmoteWheelScreen());
            else if (c.equals("menu")) mc.setScreen(new MenuScreen());
            else if (c.equals("layout")) mc.setScreen(new LayoutScreen(null, null));
            else if (c.equals("mixer")) mc.setScreen(new SoundMixerScreen(null));
            else if (c.equals("loading")) {
                // Show the level loading screen with every stage at 40 of 100.
                var tracker = new net.minecraft.client.multiplayer.LevelLoadTracker();
                // Each load stage is started at 100 and set to 40, so the loading screen shows 40
                // of 100 for every stage.
                for (var stage : net.minecraft.server.level.progress.LevelLoadListener.Stage.values()) {
                    tracker.start(stage, 100);
                    tracker.update(stage, 40, 100);
                }
                mc.setScreen(new net.minecraft.client.gui.screens.LevelLoadingScreen(
                        tracker, net.minecraft.client.gui.screens.LevelLoadingScreen.Reason.OTHER));
            }
            else if (c.equals("saving")) mc.setScreen(new net.minecraft.client.gui.screens
                    .GenericMessageScreen(Component.translatable("menu.savingLevel")));
            else if (c.startsWith("shot ")) shot(mc, c.substring(5).trim());
            else if (c.equals("reload")) mc.reloadResourcePacks();
            else if (c.equals("essentialwardrobe")) {
                // Open Essential's wardrobe through reflection, if Essential is there.
                try {
                    // The wardrobe opener wants a Kotlin Function0 callback; a proxy that returns
                    // null for every call stands in for it.
                    Class<?> fn = Class.forName("kotlin.jvm.functions.Function0");
                    // Any missing class or method ends in the catch, which only logs.
                    Object none = java.lang.reflect.Proxy.newProxyInstance(fn.getClassLoader(),
                            new Class<?>[] { fn }, (p, m, args) -> null);
                    Class.forName("gg.essential.util.GuiUtil")
                        .getMethod("openScreen", Class.class, fn)
                        .invoke(null, Class.forName("gg.essential.gui.wardrobe.Wardrobe"), none);
                } catch (Throwable t) { LOG.warn("[Noway] dev essentialwardrobe: {}", t.toString()); }
            }
            else if (c.equals("mixinaudit")) org.spongepowered.asm.mixin.MixinEnvironment
                    .getCurrentEnvironment().audit();
            else if (c.equals("quit")) mc.stop();
            else if (c.equals("testworld")) {
                // Testworld uses the name "New World" with an empty seed, and quiet() fills these
                // into the create-world screen.
                newWorldName = "New World"; newWorldSeed = "";
                // 2400 ticks is two minutes at 20 ticks a second.
                autoYes = 2400;   // auto-answer confirm prompts
                CreateWorldScreen.testWorld(mc, () -> {});
            }
            else if (c.startsWith("bubble ") && mc.player != null) {
                Features.devBubble(mc.player.getUUID(), c.substring(7));
            }
            else if (c.equals("scanself") && mc.player != null) { EntityScan.devSelf = true;
                    // A line that no if-branch takes goes through the dev hooks in order; the
                    // first one that returns true ends the chain, and only when none does is
                    // footage tried. footage's result is ignored, so an unknown command only
                    // leaves the "dev:" log line.
                    ChatIntel.dev(mc.player.getUUID()); }   // scan myself
            else if (c.equals("f5")) mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            else if (c.equals("f1")) mc.options.setCameraType(CameraType.FIRST_PERSON);
            else if (c.equals("f5front")) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            else if (c.equals("vshot") || c.equals("chat") || c.equals("chatclick")) chatTest(mc, c);
            else if (c.equals("mobs") || c.startsWith("lookat ") || c.startsWith("pitch ")
                  || c.startsWith("yaw ") || c.startsWith("lookwp ") || c.equals("chest") || c.equals("openchest") || c.equals("lookchest")
                  || c.startsWith("openat ")) holoTest(mc, c);
            else if (c.equals("lsel") || c.equals("lframe") || c.equals("lall") || c.equals("lmove")) layoutTest(mc, c);
            else if (PackA.dev(mc, c) || PackHud.dev(mc, c) || PackB.dev(mc, c)
                    || VisualPack.dev(mc, c) || PackC.dev(mc, c) || PackD.dev(mc, c)
                    || PackNC.dev(mc, c) || ChatWizardDev.dev(mc, c) || ScreenshotsScreen.dev(mc, c)
                    || FriendsApi.dev(mc, c) || WorldShare.dev(mc, c) || ToolRescue.dev(mc, c)
                    || Onboarding.dev(mc, c) || PackE.dev(mc, c) || DevShop.dev(mc, c)
                    || NametagFxDraw.dev(mc, c) || Cosmetics.dev(mc, c) || TalkMouth.dev(mc, c)
                    || SkinEyes.dev(mc, c) || AnimatedCape.dev(mc, c)
                    || ClipImage.dev(mc, c) || SizeCobweb.dev(c) || BlockTint.dev(mc, c)
                    || ZoomOut.dev(c) || ModsD.dev(mc, c) || PackFolders.dev(mc, c)
                    || Profiles.dev(mc, c)) { }
            else footage(mc, c);
        } catch (Exception e) {
            // The failed line has already been taken off the queue, so it is logged and not
            // retried; the next line runs on a later tick.
            LOG.warn("[Noway] dev command failed: {}", c, e);
        }
    }
}
