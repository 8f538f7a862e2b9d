/*
 * Tests the mod's HUD modules by what a HUD pass actually draws. Each test starts the game with
 * Host.start() and Host.joinWorld(), switches modules on (often through with), changes the world,
 * the player, the input or the incoming packets, and then reads the strings and filled rectangles
 * that Drawn.hud(mc) captured. The tests share the game, the modules' static switches and option
 * maps, and the config files. They also share statics such as Crosshair.PIX, MoreModules.totalHits
 * and Modules.combo, so most tests save these first and put them back in finally blocks. Some
 * tests also put state back after with returns, so a failing assertion can leave it changed.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrelix.client.mixin.ChatComponentAccessor;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.toasts.AdvancementToast;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/**
 * The HUD modules (JOBS.md "HUD modules"), read off what the game's HUD pass drew: the module on,
 * the world or the user's input changed, then one pass of the game's HUD. Row 23's clock (its
 * time pattern is blank) has no test, nor has row 34's block scan: its panel's first width is set
 * in small caps (blank), and nothing of it shows before that.
 */
class HudJobsTest {
    /**
     * The config directory that the noway-*.json and noway-crosshair.txt files live in. Tests that
     * make the mod save snapshot these files with bytes() and put them back with restore().
     */
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();

    /** Switches the modules on, runs the body, and puts their switches back. */
    private static void with(Runnable body, String... ids) {
        // Every id's old switch is recorded before any module is switched on. If an id is listed
        // twice, both entries store the same original value, so the restore is still exact.
        Map<String, Boolean> was = new HashMap<>();
        for (String id : ids) was.put(id, Modules.byId(id).enabled);
        try {
            // Switching on happens inside the try. If byId or the body throws, the finally still
            // puts back each switch recorded above.
            for (String id : ids) Modules.byId(id).enabled = true;
            body.run();
        } finally {
            // Order does not matter here: each module's switch is restored on its own, and the
            // HashMap iteration order has no effect.
            was.forEach((id, on) -> Modules.byId(id).enabled = on);
        }
    }

    @Test // job 23: coords, memory, effects (an effect's time left is a blank format: its name and level run before it)
    void positionMemoryAndEffectReadoutsFollowThePlayer() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        Modules.Module coords = Modules.byId("coords");
        // The nether flag lives in the module's shared option map, so its old value is kept for
        // the inner finally.
        boolean nether = coords.flag("nether");
        // Amplifier 1 is expected to show as level " 2" after the effect's name. The effect is
        // added outside with, so it stays on the player after the test.
        p.forceAddEffect(new MobEffectInstance(MobEffects.BLINDNESS, 600, 1), null);
        with(() -> {
            try {
                coords.o.flags.put("nether", true);
                // The position gives the block readouts -21, 65 and 17 by flooring each
                // coordinate. The nether pair divides by 8 and floors: -20.5 / 8 = -2.56 becomes
                // -3, and 17.5 / 8 = 2.19 becomes 2.
                p.snapTo(-20.5, 65, 17.5, 90f, 0f);   // facing west
                Drawn hud = Drawn.hud(mc);
                for (String s : List.of("-21", "65", "17", "Nether: -3  2", "Facing: " + Direction.WEST,
                        MobEffects.BLINDNESS.value().getDisplayName().getString() + " 2"))
                    assertTrue(hud.has(s), s + " in " + hud.strings());
                // maxMemory() is in bytes, and shifting right by 20 gives mebibytes. The readout
                // is matched as a used number followed by " / " and this maximum.
                String max = " / " + (Runtime.getRuntime().maxMemory() >> 20);
                assertTrue(hud.shown().stream().anyMatch(t -> t.s().matches("\\d+" + max)), hud.strings().toString());
            } finally {
                coords.o.flags.put("nether", nether);
            }
        }, "coords", "memory", "effects");
    }

    @Test // job 23: the CPS readout (its id and label are blank) counts the clicks of the last second
    void cpsReadoutCountsTheLeftClicksOfTheLastSecond() throws Exception {
        Minecraft mc = Host.start();
        Host.joinWorld();
        // The readout is looked up by its desc text instead of by id. orElseThrow fails the test
        // if no module has that text.
        Modules.Module cps = Modules.ALL.stream().filter(m -> "Clicks per second".equals(m.desc)).findFirst().orElseThrow();
        boolean on = cps.enabled;
        Window w = mc.getWindow();
        // shown picks the text drawn 5 px right of and 4 px below the box's top-left corner from
        // Modules.bounds. Positions are rounded because drawn text has float coordinates. It
        // returns null when nothing was drawn there.
        Supplier<String> shown = () -> {
            int[] b = Modules.bounds(cps, mc, w.getGuiScaledWidth(), w.getGuiScaledHeight());
            return Drawn.hud(mc).shown().stream().filter(t -> Math.round(t.x()) == b[0] + 5 && Math.round(t.y()) == b[1] + 4)
                    .map(Drawn.Text::s).findFirst().orElse(null);
        };
        try {
            cps.enabled = true;
            // There are three press/release pairs, each half followed by a tick, so three left
            // clicks fall inside the one-second window.
            for (int i = 0; i < 3; i++) {
                UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);
                Host.tick(1);
                UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);
                Host.tick(1);
            }
            assertEquals("3", shown.get());
            // After 1050 ms all three clicks are older than a second. The next tick drops them,
            // and the readout falls to "0".
            Thread.sleep(1050);
            Host.tick(1);
            assertEquals("0", shown.get());
        } finally {
            cps.enabled = on;
        }
    }

    @Test // job 23: days and TPS (the TPS readout's id and format are blank: its estimate runs before them)
    void serverTimePacketsSetTheDayCounterAndTheTpsEstimate() throws Exception {
        Minecraft mc = Host.start();
        Host.joinWorld();   // the join starts the estimate at 20
        with(() -> {
            // 4 * 24000 + 100 = 96100 ticks is four full days plus 100 ticks. The counter is
            // expected to show "Day 5", so days count from 1.
            mc.getConnection().handleSetTime(new ClientboundSetTimePacket(4 * 24000 + 100));
            assertTrue(Drawn.hud(mc).has("Day 5"));
        }, "days");
        // The server's clock runs at half speed: 10 ticks in a second.
        Thread.sleep(1000);
        // Ten game ticks pass in about one real second, a sample of 10 TPS. Blending this with the
        // 20 set at join gives 20 * 0.6 + 10 * 0.4 = 16. The 0.5 tolerance absorbs jitter in the
        // sleep.
        mc.getConnection().handleSetTime(new ClientboundSetTimePacket(4 * 24000 + 110));
        assertEquals(20 * 0.6 + 10 * 0.4, TpsTracker.tps(), 0.5);   // a sample counts 40 %
        // Joining again puts the estimate back at 20, so later tests do not start from the slowed
        // value.
        Host.joinWorld();
    }

    @Test // job 24
    void worldAndPlayerReadoutsShowTheClockWeatherPlaceHeadingAndLevel() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        // Guard is in the server's player list but not listed on the tab list, 2 blocks from where
        // the player is placed below. The expected readouts count him in "2 online" but give
        // "Players near: 0".
        other(mc, "Guard", -18.5, 17.5, false);   // an NPC the server keeps off the tab list stands next to you
        with(() -> {
            // At 1000 ticks an hour, 6500 ticks after 06:00 is 12:30. "Night in 300s" is 6000
            // ticks at 20 ticks a second, which counts night from tick 12500.
            Host.tick(6500);                       // the clock starts at 0 (06:00) in the fresh world
            // Yaw 90 is expected to read as the heading "W  270°".
            p.snapTo(-20.5, 65, 17.5, 90f, 0f);    // facing west
            p.experienceLevel = 7;
            p.experienceProgress = 0.25f;
            // Fall damage is ceil(7.2 - 3) = 5 half-hearts, which reads as 2.5 hearts.
            p.fallDistance = 7.2;
            Drawn hud = Drawn.hud(mc);
            for (String s : List.of("12:30", "Day", "Night in 300s", "Clear", "Biome: plains", "Nether: -3  2",
                    "W  270°", "Level 7  (25%)", "Fall damage: 2.5 hearts", "No Way 1.0.0", "2 online",
                    "Players near: 0", LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.GERMAN)))
                assertTrue(hud.has(s), s + " in " + hud.strings());
            // The first pattern matches a day.month.year date. The second matches hours, minutes
            // and seconds of session time.
            for (String re : List.of("\\d\\d\\.\\d\\d\\.\\d{4}", "\\d+:\\d\\d:\\d\\d"))   // date, session time
                assertTrue(hud.shown().stream().anyMatch(t -> t.s().matches(re)), re + " in " + hud.strings());
        }, "daytime", "dayphase", "nighttimer", "weather", "biome", "netherpos", "heading", "xplevel",
                "falldamage", "nowayver", "playercount", "nearbyplayers", "weekday", "realdate", "playtime");
    }

    /** Another player of the server at (x, z) on the floor, in the server's player list, listed on the tab list or not. */
    private static void other(Minecraft mc, String name, double x, double z, boolean listed) {
        // A random UUID gives each call its own profile, so several calls in one test never clash.
        AbstractClientPlayer o = new AbstractClientPlayer(mc.level, new GameProfile(UUID.randomUUID(), name));
        o.snapTo(x, 65, z, 0f, 0f);
        mc.level.addEntity(o);
        // The entry's boolean decides the tab-list listing, and 40 is the latency reported for
        // this player.
        mc.getConnection().handlePlayerInfoUpdate(new ClientboundPlayerInfoUpdatePacket(List.of(
                new ClientboundPlayerInfoUpdatePacket.Entry(o.getGameProfile(), listed, 40, GameType.SURVIVAL, null))));
    }

    @Test // job 23: ping; job 24: playercount, nearbyplayers
    void pingAndPlayerReadoutsFollowTheServersPlayerList() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        with(() -> {
            // The latency of your own profile's entry is what the ping readout shows, so "87" is
            // expected.
            mc.getConnection().handlePlayerInfoUpdate(new ClientboundPlayerInfoUpdatePacket(List.of(   // your latency, measured
                    new ClientboundPlayerInfoUpdatePacket.Entry(p.getGameProfile(), true, 87, GameType.SURVIVAL, null))));
            other(mc, "Alex", 10.5, 0.5, true);
            // "3 online" counts you, Alex and Far. Only Alex is close enough for "Players near:
            // 1".
            other(mc, "Far", 80.5, 0.5, true);   // 80 blocks away
            Drawn hud = Drawn.hud(mc);
            for (String s : List.of("87", "3 online", "Players near: 1"))
                assertTrue(hud.has(s), s + " in " + hud.strings());
        }, "ping", "playercount", "nearbyplayers");
    }

    @Test // job 24
    void inventoryReadoutsCountWhatIsCarriedAndHideWhatIsNot() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        with(() -> {
            ItemStack pick = new ItemStack(Items.DIAMOND_PICKAXE);
            // A diamond pickaxe has 1561 durability, and 1000 damage leaves 561, hence "561 /
            // 1561".
            pick.setDamageValue(1000);
            ItemStack elytra = new ItemStack(Items.ELYTRA);
            elytra.setDamageValue(32);
            p.getInventory().setItem(0, pick);
            // Normal and spectral arrows are both counted: 64 + 10 = 74.
            p.getInventory().setItem(1, new ItemStack(Items.ARROW, 64));
            p.getInventory().setItem(2, new ItemStack(Items.SPECTRAL_ARROW, 10));
            p.getInventory().setItem(3, new ItemStack(Items.BREAD, 5));
            p.getInventory().setItem(4, new ItemStack(Items.TOTEM_OF_UNDYING));
            // An elytra has 432 durability, and 32 damage leaves 400.
            p.setItemSlot(EquipmentSlot.CHEST, elytra);
            Drawn hud = Drawn.hud(mc);
            // The 36 main inventory slots minus the five filled here give "Free slots: 31".
            for (String s : List.of("561 / 1561", "Free slots: 31", "Items: 82", "Arrows: 74", "Food: 5", "Totems: 1",
                    "Elytra 400 / 432"))
                assertTrue(hud.has(s), s + " in " + hud.strings());
            // With no ender pearls carried, the pearls module is expected to draw no row at all,
            // not a zero count.
            assertTrue(hud.shown().stream().noneMatch(t -> t.s().startsWith("Pearls")), "no pearls, no row");
        }, "helddura", "freeslots", "itemcount", "arrows", "foodcount", "totems", "pearls", "elytradura");
    }

    /** The number in the distance-walked readout. */
    private static int walked(Minecraft mc) {
        // This takes the first line starting "Walked: ", strips every non-digit and parses the
        // rest. orElseThrow fails the test if the readout is not drawn.
        Drawn.Text t = Drawn.hud(mc).shown().stream().filter(x -> x.s().startsWith("Walked: ")).findFirst().orElseThrow();
        return Integer.parseInt(t.s().replaceAll("\\D", ""));
    }

    @Test // job 24
    void walkedDistanceLeavesTeleportsOutAndLastDeathShowsWhereYouDied() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        with(() -> {
            // One tick first, so the readout has a baseline before the test reads it.
            Host.tick(1);
            int before = walked(mc);
            for (int i = 1; i <= 4; i++) {
                // Four moves of 3 blocks along x, one per tick, make 12 blocks of walking.
                p.setPos(0.5 + 3 * i, 65, 0.5);
                Host.tick(1);
            }
            // 188 blocks in one tick is expected to be treated as a teleport and left out, so the
            // total rises by 12 only.
            p.setPos(200.5, 65, 0.5);   // a teleport, not a walk
            Host.tick(1);
            assertEquals(before + 12, walked(mc));

            // Zero health kills the player, and the last-death readout is expected to show the
            // floored position 200 65 0 where this happened.
            p.setHealth(0f);
            Host.tick(1);
            assertTrue(Drawn.hud(mc).has("Death: 200 65 0"));
        }, "distwalked", "lastdeath");
        // The player is healed after with returns. This runs only if the assertions passed.
        p.setHealth(p.getMaxHealth());
    }

    /** A zombie two blocks ahead of the player, in the crosshair. */
    private static Zombie zombieAhead(Minecraft mc) {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, mc.level);
        // Yaw 180 turns the zombie to face back toward the player.
        zombie.snapTo(0.5, 65, 2.5, 180f, 0f);
        mc.level.addEntity(zombie);
        return zombie;
    }

    @Test // job 24: targetblock, targetentity
    void aimReadoutsNameTheBlockAndTheMobInTheCrosshair() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        with(() -> {
            // A pitch of 60° puts the floor ahead in the crosshair, so the block readout names
            // stone.
            p.setXRot(60f);   // looking down at the floor ahead
            Host.tick(1);
            Drawn hud = Drawn.hud(mc);
            assertTrue(hud.has(Blocks.STONE.getName().getString()), hud.strings().toString());
            p.setXRot(0f);
            Zombie zombie = zombieAhead(mc);
            Host.tick(1);
            hud = Drawn.hud(mc);
            // The entity readout gives the mob's name followed by its health out of its maximum,
            // 20/20 for an unhurt zombie.
            assertTrue(hud.has(zombie.getName().getString() + "  20/20"), hud.strings().toString());
            // With the zombie in the crosshair, the block readout is expected to give way.
            assertFalse(hud.has(Blocks.STONE.getName().getString()));
        }, "targetblock", "targetentity");
    }

    @Test // job 25
    void armorStatusShowsWhatIsLeftOfEachWornPieceInPointsOrPercent() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        Modules.Module armor = Modules.byId("armor");
        boolean percent = armor.flag("percent");
        ItemStack helmet = new ItemStack(Items.DIAMOND_HELMET);
        // A diamond helmet has 363 durability, and 63 damage leaves 300. In percent mode, 300 /
        // 363 is 82.6 %, which shows as "83%".
        helmet.setDamageValue(63);
        p.setItemSlot(EquipmentSlot.HEAD, helmet);
        // The undamaged iron chestplate shows its full 240 points, or 100%.
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        with(() -> {
            try {
                armor.o.flags.put("percent", false);
                Drawn hud = Drawn.hud(mc);
                assertTrue(hud.has("300") && hud.has("240"), hud.strings().toString());
                armor.o.flags.put("percent", true);
                hud = Drawn.hud(mc);
                assertTrue(hud.has("83%") && hud.has("100%"), hud.strings().toString());
            } finally {
                armor.o.flags.put("percent", percent);
            }
        }, "armor");
    }

    @Test // job 25: the keystrokes' letters are blank in this build; the held key still lights up
    void keystrokesLightTheKeyWhileItIsHeld() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        // This is the fill colour that the test expects for a held key. Exactly one such fill is
        // drawn while W is down, and none after W is released.
        int lit = 0xE6F5F5F7;
        with(() -> {
            UserInput.press(mc, GLFW.GLFW_KEY_W, 0);
            try {
                assertEquals(1, Drawn.hud(mc).fills.stream().filter(f -> f.color() == lit).count());
            } finally {
                UserInput.release(mc, GLFW.GLFW_KEY_W, 0);
            }
            assertEquals(0, Drawn.hud(mc).fills.stream().filter(f -> f.color() == lit).count());
        }, "keys");

        // The full keyboard in the bottom right corner: every key on the screen, the last row at its foot.
        Modules.Module keys = Modules.byId("keys");
        double x = keys.o.x, y = keys.o.y;
        // Both coordinates are set to 100, the position the block comment below calls the
        // bottom-right corner.
        keys.o.x = keys.o.y = 100;
        // The fills drawn before with switches the keyboard on. They are removed from the later
        // list so that only the keyboard's own fills are left.
        List<Drawn.Fill> others = Drawn.hud(mc).fills;
        int w = mc.getWindow().getGuiScaledWidth(), h = mc.getWindow().getGuiScaledHeight();
        try {
            with(() -> {
                List<Drawn.Fill> own = new ArrayList<>(Drawn.hud(mc).fills);
                own.removeAll(others);
                // Every own fill's right and bottom edges must lie within the scaled screen.
                assertTrue(own.stream().allMatch(f -> f.x1() <= w && f.y1() <= h), own.toString());
                // At least one fill must reach within 2 px of the screen's bottom.
                assertTrue(own.stream().anyMatch(f -> f.y1() >= h - 2), own.toString());
            }, "keys");
        } finally {
            keys.o.x = x;
            keys.o.y = y;
        }
    }

    @Test // job 25: the resources box stops at its small-caps title (blank); its rows, one per kind, run before it
    void resourcesListOneRowPerStackableKindAndLeaveGearOut() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        Modules.Module res = Modules.byId("resources");
        // The two arrow stacks are expected to merge into one row. Nothing here switches the
        // module on: the size is asked of its HUD element directly.
        p.getInventory().setItem(0, new ItemStack(Items.ARROW, 20));
        p.getInventory().setItem(1, new ItemStack(Items.ARROW, 30));
        p.getInventory().setItem(2, new ItemStack(Items.ENDER_PEARL, 5));
        p.getInventory().setItem(3, new ItemStack(Items.TOTEM_OF_UNDYING));
        p.getInventory().setItem(4, new ItemStack(Items.DIAMOND_SWORD));
        // title row 14 px, then 18 px a row: arrows (both stacks), pearls, the totem; the sword is gear
        assertEquals(14 + 3 * 18, res.hud.size(mc, mc.font, res)[1]);
    }

    @Test // job 27
    void compassBarCentresTheDirectionTheMouseTurnedTo() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        with(() -> {
            // The mouse starts at 0,0 and a tick settles that start, so the next move is read as a
            // turn.
            UserInput.move(mc, 0, 0);
            Host.tick(1);
            p.snapTo(0.5, 65, 0.5, 0f, 0f);   // facing south
            Window w = mc.getWindow();
            // The 600 screen pixels are converted to GUI-scaled units for UserInput.move. Turning
            // 90° right from south faces west, so the heading reads 270.
            UserInput.move(mc, 600.0 * w.getGuiScaledWidth() / w.getScreenWidth(), 0);   // 600 px: 90 degrees right
            Host.tick(1);
            Drawn hud = Drawn.hud(mc);
            CompassConfig cfg = CompassConfig.get();
            CompassRenderer.Bounds b = CompassRenderer.bounds(cfg, w.getGuiScaledWidth(), w.getGuiScaledHeight());
            // "W" sits in the middle of the bar: its left edge half a letter (3 px) left of the centre
            assertEquals(b.x() + b.width() / 2f, hud.find("W").x() + 3 * cfg.scale / 100f, 1f);
            assertTrue(hud.has("270"), hud.strings().toString());   // the heading readout
            assertFalse(hud.has("E"));                           // behind you, off the bar
        }, "compass");
    }

    @Test // job 28
    void mouseTrackerDotFollowsTheMouse() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        with(() -> {
            UserInput.move(mc, 0, 0);
            // Three ticks with the mouse still let the dot settle before its position is read.
            Host.tick(3);
            Drawn.Fill still = head(Drawn.hud(mc));
            Window w = mc.getWindow();
            // 100 screen pixels are converted to GUI units. The dot must move more than 5 px right
            // and keep its y.
            UserInput.move(mc, 100.0 * w.getGuiScaledWidth() / w.getScreenWidth(), 0);
            Host.tick(1);
            Drawn.Fill moved = head(Drawn.hud(mc));
            assertTrue(moved.x0() > still.x0() + 5, still.x0() + " -> " + moved.x0());
            assertEquals(still.y0(), moved.y0());
        }, "mousetrack");
    }

    /** The mouse tracker's head dot: the opaque 4 px square. */
    private static Drawn.Fill head(Drawn hud) {
        // An alpha byte of 0xFF means opaque. The filter keeps square fills at least 4 px wide,
        // and reduce keeps the last one drawn.
        return hud.fills.stream().filter(f -> f.color() >>> 24 == 0xFF && f.x1() - f.x0() == f.y1() - f.y0() && f.x1() - f.x0() >= 4)
                .reduce((a, b) -> b).orElseThrow();
    }

    @Test // job 29: sneak
    void toggleStatusShowsWhileToggleSneakHoldsTheKey() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        // The game's toggle-crouch option is saved because the test changes it, and the inner
        // finally puts it back.
        boolean toggle = mc.options.toggleCrouch().get();
        with(() -> {
            try {
                mc.options.toggleCrouch().set(true);
                // With toggle crouch on, one full press and release keeps sneaking on, which the
                // status shows as toggled.
                UserInput.key(mc, GLFW.GLFW_KEY_LEFT_SHIFT, 0);
                assertTrue(Drawn.hud(mc).has("Sneaking [Toggled]"));
                UserInput.key(mc, GLFW.GLFW_KEY_LEFT_SHIFT, 0);   // toggled off again
                assertFalse(Drawn.hud(mc).has("Sneaking [Toggled]"));
            } finally {
                mc.options.toggleCrouch().set(toggle);
            }
        }, "sneak");
    }

    @Test // job 29: tnttimer
    void tntTimerCountsDownAboveTheTntInRange() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        // The near TNT is about 6 blocks from the start, and the far one about 40 blocks.
        PrimedTnt near = new PrimedTnt(mc.level, 0.5, 65, 6.5, null), far = new PrimedTnt(mc.level, 0.5, 65, 40.5, null);
        near.setFuse(101);
        far.setFuse(101);
        mc.level.addEntity(near);
        mc.level.addEntity(far);
        with(() -> {
            Host.tick(1);
            Host.frame();   // the camera the label is placed by
            List<Drawn.Text> labels = Drawn.hud(mc).shown().stream().filter(t -> t.s().matches("\\d+\\.\\ds")).toList();
            assertEquals(1, labels.size(), labels.toString());   // the far one is out of the 32 block range
            float first = Float.parseFloat(labels.get(0).s().replace("s", ""));
            // The label's centre, its x plus half its width, must be within 6 px of the screen's
            // horizontal middle.
            assertEquals(mc.getWindow().getGuiScaledWidth() / 2f, labels.get(0).x() + mc.font.width(labels.get(0).s()) / 2f, 6f);
            // 40 ticks at 20 ticks a second is 2 s, so the countdown must drop by 2.0, within
            // 0.06.
            Host.tick(40);
            Drawn.Text later = Drawn.hud(mc).shown().stream().filter(t -> t.s().matches("\\d+\\.\\ds")).findFirst().orElseThrow();
            assertEquals(first - 2f, Float.parseFloat(later.s().replace("s", "")), 0.06f);
        }, "tnttimer");
    }

    @Test // job 29: flyspeed
    void flySpeedIsRaisedInCreativeOnlyAndPutBackAfter() {
        Host.start();
        LocalPlayer p = Host.joinWorld();
        Modules.Module fly = Modules.byId("flyspeed");
        // The module's value and the player's current flying speed are both saved. base is also
        // the speed expected outside creative.
        int val = fly.o.val;
        float base = p.getAbilities().getFlyingSpeed();
        with(() -> {
            try {
                // A value of 200 is expected to double the speed (base * 2) in creative mode only.
                fly.o.val = 200;
                Host.tick(1);
                assertEquals(base, p.getAbilities().getFlyingSpeed());   // never in survival
                p.setGameMode(GameType.CREATIVE);
                Host.tick(1);
                assertEquals(base * 2, p.getAbilities().getFlyingSpeed(), 1e-6f);
                p.setGameMode(GameType.SURVIVAL);
                Host.tick(1);
                // Back in survival mode, the speed must return exactly to base.
                assertEquals(base, p.getAbilities().getFlyingSpeed(), 1e-6f);
            } finally {
                fly.o.val = val;
            }
        }, "flyspeed");
    }

    @Test // job 29: crosshairhit (the hit count: GameInputJoinsTest); the ring, the marker, the game's icon put away
    void crosshairIndicatorRingsTheCooldownAndMarksAHitThatLands() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Zombie zombie = zombieAhead(mc);
        // The game's attack-indicator option and the hit count are saved because the module and
        // the click change them.
        AttackIndicatorStatus icon = mc.options.attackIndicator().get();
        int hits = MoreModules.totalHits;
        with(() -> {
            Host.tick(1);
            // While crosshairhit is on, the game's own attack indicator is switched OFF.
            assertEquals(AttackIndicatorStatus.OFF, mc.options.attackIndicator().get());
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);
            UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);
            Host.tick(1);
            // Setting hurtTime stands for the server confirming the hit, which is what lets the
            // hit marker show.
            zombie.hurtTime = 10;   // the server's answer: the zombie flinches
            Host.tick(1);
            Drawn hud = Drawn.hud(mc);
            // The ring is counted as fills of its two colours: 48 in all.
            assertEquals(48, hud.fills.stream().filter(f -> f.color() == 0xE6D8DCE2 || f.color() == 0x40FFFFFF).count());
            // The marker is counted as 16 fills, each 1 px wide, whose colour matches once the
            // alpha byte is masked off.
            assertEquals(16, hud.fills.stream().filter(f -> (f.color() & 0xFFFFFF) == 0xF5F5F7 && f.x1() - f.x0() == 1).count());
        }, "crosshairhit");
        // One tick after the module is switched off, the game's indicator is back to its saved
        // value.
        Host.tick(1);
        assertEquals(icon, mc.options.attackIndicator().get());
        // A start after the options were saved while the icon was put away: it comes back all the same.
        mc.options.attackIndicator().set(AttackIndicatorStatus.OFF);
        with(() -> Host.tick(1), "crosshairhit");
        Host.tick(1);
        assertEquals(AttackIndicatorStatus.CROSSHAIR, mc.options.attackIndicator().get());
        // These are put back outside a finally, so they are skipped if an assertion above fails.
        mc.options.attackIndicator().set(icon);
        MoreModules.totalHits = hits;
        Modules.combo = 0;
    }

    /** Puts a config file back as it was before the test (absent or with its bytes). */
    private static void restore(Path file, byte[] was) throws Exception {
        // A null snapshot means the file did not exist before, so it is deleted instead of
        // written.
        if (was == null) Files.deleteIfExists(file);
        else Files.write(file, was);
    }

    /**
     * null marks a missing file, and restore reads it that way.
     */
    private static byte[] bytes(Path file) throws Exception {
        return Files.exists(file) ? Files.readAllBytes(file) : null;
    }

    @Test // job 30: a stroke in the painter (the gear) is saved to noway-crosshair.txt and drawn in the HUD's middle
    void paintedPixelIsSavedAndDrawnAsTheCrosshair() throws Exception {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module cross = Modules.byId("crosshair");
        Path file = DIR.resolve("noway-crosshair.txt"), modules = DIR.resolve("noway.json");
        byte[] was = bytes(file), mods = bytes(modules);
        // The painter edits PIX in place, so a copy is kept and later copied back with arraycopy.
        int[] pix = Crosshair.PIX.clone();
        boolean on = cross.enabled;
        int scale = cross.o.scale;
        try {
            cross.enabled = true;
            // At scale 100, one pad cell is expected to draw as one pixel.
            cross.o.scale = 100;
            cross.openSettings(null);   // the gear on its card
            // Swatches sit 22 px apart from x 24, so 24 + 2 * 22 + 9 = 77 clicks inside the third
            // swatch.
            UserInput.click(mc, 24 + 2 * 22 + 9, 35);   // the red swatch
            // The pad starts at (24, 52) with 14 px cells, as the 15 * 14 in the next test also
            // shows. Adding 7 clicks the middle of the top-left cell.
            UserInput.click(mc, 24 + 7, 52 + 7);        // the top left cell of the 15 x 15 pad
            // The saved file begins with the top-left pixel's colour as hex.
            assertTrue(Files.readString(file).startsWith("FF5555,"), Files.readString(file));
            UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);
            assertNull(mc.screen);
            int cx = mc.getWindow().getGuiScaledWidth() / 2, cy = mc.getWindow().getGuiScaledHeight() / 2;
            // The 15 px crosshair is centred, so its top-left pixel lands 7 px left of and above
            // the screen centre.
            assertTrue(Drawn.hud(mc).fills.stream().anyMatch(f -> f.x0() == cx - 7 && f.y0() == cy - 7 && f.color() == 0xFFFF5555));
        } finally {
            System.arraycopy(pix, 0, Crosshair.PIX, 0, pix.length);
            // The undo history is emptied so that the test's stroke cannot be undone into later
            // tests.
            Crosshair.UNDO.clear();
            cross.enabled = on;
            cross.o.scale = scale;
            mc.setScreen(null);
            restore(file, was);
            restore(modules, mods);
        }
    }

    @Test // job 30: "Show in F5" keeps the crosshair in third person; on a mob every pixel takes the enemy colour
    void crosshairShowsInThirdPersonOnceSetAndTakesTheEnemyColourOnAMob() throws Exception {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module cross = Modules.byId("crosshair");
        Path file = DIR.resolve("noway-crosshair.txt"), modules = DIR.resolve("noway.json");
        byte[] was = bytes(file), mods = bytes(modules);   // closing the painter saves both
        int[] pix = Crosshair.PIX.clone();
        boolean on = cross.enabled, f5 = cross.flag("f5"), dynamic = cross.flag("dynamic");
        int enemy = Crosshair.enemy;
        // pixels counts the 1 px wide fills that are opaque white or opaque in the current enemy
        // colour.
        IntSupplier pixels = () -> (int) Drawn.hud(mc).fills.stream()
                .filter(f -> f.x1() - f.x0() == 1 && (f.color() == 0xFFFFFFFF || f.color() == (0xFF000000 | Crosshair.enemy))).count();
        try {
            cross.enabled = true;
            cross.o.flags.put("f5", false);
            cross.o.flags.put("dynamic", true);
            Crosshair.preset();   // the plus: 8 white pixels
            UserInput.key(mc, GLFW.GLFW_KEY_F5, 0);
            Host.tick(1);
            // With f5 off, third person draws none of the plus's pixels.
            assertEquals(0, pixels.getAsInt());
            cross.openSettings(null);
            // x = 24 + 210 + 24 + 75 = 333 lies right of the 15-cell pad. y = 52 + 3 * 24 + 10 =
            // 134 hits the fourth 24 px button row.
            UserInput.click(mc, 24 + 15 * 14 + 24 + 75, 52 + 3 * 24 + 10);   // Show in F5: ON
            UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);
            assertEquals(8, pixels.getAsInt());

            mc.options.setCameraType(CameraType.FIRST_PERSON);
            zombieAhead(mc);
            Host.tick(1);
            // With dynamic on and a zombie ahead, all 8 pixels are drawn in the enemy colour.
            assertEquals(8, Drawn.hud(mc).fills.stream().filter(f -> f.color() == (0xFF000000 | Crosshair.enemy)).count());

            // Another enemy colour is kept in the file after the pixels, and the painter shows it again.
            cross.openSettings(null);
            // This is the same column one row lower, at y 158: the enemy colour button, which
            // cycles from Red to Pink.
            UserInput.click(mc, 24 + 15 * 14 + 24 + 75, 52 + 4 * 24 + 10);   // Enemy: Red becomes Pink
            UserInput.key(mc, GLFW.GLFW_KEY_ESCAPE, 0);
            // The enemy colour is saved as a last comma-separated entry after the pixels.
            assertTrue(Files.readString(file).endsWith(",FF77CC"));
            cross.openSettings(null);
            // Reopening the painter reads the colour back, so the button label is expected to read
            // "Enemy: Pink".
            assertTrue(mc.screen.children().stream().anyMatch(w -> w instanceof AbstractWidget b
                    && b.getMessage().getString().equals("Enemy: Pink")));
        } finally {
            Crosshair.enemy = enemy;
            System.arraycopy(pix, 0, Crosshair.PIX, 0, pix.length);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            cross.enabled = on;
            cross.o.flags.put("f5", f5);
            cross.o.flags.put("dynamic", dynamic);
            mc.setScreen(null);
            restore(file, was);
            restore(modules, mods);
        }
    }

    @Test // job 32
    void boxUnderTheActionBarMakesRoomWhileTheActionBarShows() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        mc.gui.getChat().clearMessages(false);
        Modules.Module weather = Modules.byId("weather"), room = Modules.byId("makeroom");
        double x = weather.o.x, y = weather.o.y;
        boolean action = room.flag("action");
        int sh = mc.getWindow().getGuiScaledHeight();
        weather.o.x = 50;
        // The box's y is a percentage. If it spans sh - 16, then 100 * (sh - 70) / (sh - 16) puts
        // its top 70 px above the bottom; for example, sh 240 gives about 75.9.
        weather.o.y = 100.0 * (sh - 70) / (sh - 16);   // the one-line box just over the action bar
        with(() -> {
            try {
                assertTrue(Drawn.hud(mc).has("Clear"));
                mc.getConnection().handleSetActionBarText(new ClientboundSetActionBarTextPacket(Component.literal("Welcome")));
                Drawn hud = Drawn.hud(mc);
                assertTrue(hud.has("Welcome"));
                // While the action bar text shows, the weather box is not drawn.
                assertFalse(hud.has("Clear"));
                room.o.flags.put("action", false);   // the action bar unticked in its settings
                // With the makeroom module's action option off, the box is drawn again even though
                // the action bar still shows.
                assertTrue(Drawn.hud(mc).has("Clear"));
            } finally {
                weather.o.x = x;
                weather.o.y = y;
                room.o.flags.put("action", action);
                // 60 ticks let the action bar fade, so its text does not reach later tests.
                Host.tick(60);   // the action bar fades
            }
        }, "weather", "makeroom");
    }

    @Test // job 34: the scans' panels stop at their blank (small caps): aiming picks the mob and the item before it
    void entityAndGroundItemScansLockOnToWhatTheCrosshairRestsOn() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        Modules.Module entity = Modules.byId("entityscan"), item = Modules.byId("grounditem");
        boolean entityOn = entity.enabled, itemOn = item.enabled, mobs = entity.flag("mobs");
        // frame runs Host.frame and swallows a StringIndexOutOfBoundsException, so the scans'
        // state can still be checked afterwards.
        Runnable frame = () -> {
            try {
                Host.frame();
            } catch (StringIndexOutOfBoundsException blank) {
                // the blank
            }
        };
        Zombie zombie = zombieAhead(mc);
        try {
            entity.enabled = item.enabled = true;
            entity.o.flags.put("mobs", false);
            frame.run();
            // With mobs off, the zombie in the crosshair is not picked.
            assertFalse(EntityScan.showing());
            entity.o.flags.put("mobs", true);
            // 50 ms is longer than the 40 ms pick interval, so the next frame picks again.
            Thread.sleep(50);   // it picks at most every 40 ms
            frame.run();
            assertTrue(EntityScan.showing());

            mc.level.removeEntity(zombie.getId(), Entity.RemovalReason.DISCARDED);
            mc.level.addEntity(new ItemEntity(mc.level, 0.5, 65, 2.5, new ItemStack(Items.DIAMOND, 3)));
            p.setXRot(30f);   // looking down at the diamonds on the floor
            Host.tick(1);
            // A tick alone does not show the item panel. Only frames do.
            assertFalse(GroundItemHover.showing());
            for (int i = 0; i < 10; i++) {   // its panels fade in over the frames of a tenth of a second
                frame.run();
                Thread.sleep(10);
            }
            assertTrue(GroundItemHover.showing());
        } finally {
            entity.enabled = entityOn;
            item.enabled = itemOn;
            entity.o.flags.put("mobs", mobs);
            // One more HUD pass with both modules off lets them release what they picked.
            Host.hud();   // switched off, the scans let go
        }
    }

    @Test // job 35
    void wornToolAndEndingEffectEachWarnOnceWithAPing() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        SoundManager sounds = mc.getSoundManager();
        List<SoundInstance> played = new ArrayList<>();
        // This stands in a SoundManager that records each sound instead of playing it. The finally
        // puts the real one back.
        mc.setSoundManager(new SoundManager() {
            @Override public void play(SoundInstance sound) { played.add(sound); }
        });
        ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
        // An iron pickaxe has 250 durability, and 230 damage leaves 20, which is 8 %.
        pick.setDamageValue(230);   // 20 of 250 left: 8 %
        p.setItemSlot(EquipmentSlot.MAINHAND, pick);
        p.forceAddEffect(new MobEffectInstance(MobEffects.BLINDNESS, 205), null);   // 10 s left after 5 ticks
        String effect = MobEffects.BLINDNESS.value().getDisplayName().getString();
        try {
            with(() -> {
                Host.tick(10);
                List<String> chat = new ArrayList<>();
                ((ChatComponentAccessor) mc.gui.getChat()).noway$all().forEach(m -> chat.add(m.content().getString()));
                assertTrue(chat.get(1).endsWith(pick.getHoverName().getString() + " is at 8%"), chat.toString());
                assertTrue(chat.get(0).endsWith(effect + " runs out in 10 s"), chat.toString());
                // Each warning plays one sound, so exactly two sounds are recorded.
                assertEquals(2, played.size());
                assertTrue(Drawn.hud(mc).has("8%"));   // the blinking box
            }, "duraalert", "potionalert");
        } finally {
            mc.setSoundManager(sounds);
        }
    }

    @Test // job 36: the toast's drawing stops at its blank (small caps); a hotkey toggle arms it before that
    void aModulesHotkeyArmsItsToastWithTheNewStateAndTheToastModulesOwnKeyArmsNone() throws Exception {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module toasts = Modules.byId("modtoasts"), fps = Modules.byId("fps");
        Path modules = DIR.resolve("noway.json");
        byte[] mods = bytes(modules);   // a toggle saves
        boolean toastsOn = toasts.enabled, fpsOn = fps.enabled;
        int toastsKey = toasts.o.key, fpsKey = fps.o.key;
        // toastName and toastOn are private statics of CorzPack. They are read by reflection, with
        // get(null) because they are static.
        Field name = CorzPack.class.getDeclaredField("toastName"), on = CorzPack.class.getDeclaredField("toastOn");
        name.setAccessible(true);
        on.setAccessible(true);
        // tap is a full key press: press, tick, release, tick.
        IntConsumer tap = key -> {
            UserInput.press(mc, key, 0);
            Host.tick(1);
            UserInput.release(mc, key, 0);
            Host.tick(1);
        };
        try {
            toasts.enabled = fps.enabled = false;
            toasts.o.key = GLFW.GLFW_KEY_P;
            fps.o.key = GLFW.GLFW_KEY_O;
            // P toggles the toast module itself on, and this arms no toast, so the name stays
            // null.
            tap.accept(GLFW.GLFW_KEY_P);
            assertTrue(toasts.enabled);
            assertNull(name.get(null));
            tap.accept(GLFW.GLFW_KEY_O);
            // O toggles fps on, which arms a toast carrying fps's name and the new state true.
            assertEquals(fps.name, name.get(null));
            assertEquals(true, on.get(null));
            tap.accept(GLFW.GLFW_KEY_O);
            // A second O press switches fps off, and the armed state becomes false.
            assertEquals(false, on.get(null));
        } finally {
            name.set(null, null);   // no later HUD pass draws it into the blank
            toasts.enabled = toastsOn;
            fps.enabled = fpsOn;
            toasts.o.key = toastsKey;
            fps.o.key = fpsKey;
            restore(modules, mods);
        }
    }

    @Test // job 37: the editor's name pill stops at a blank (small caps); moving and sizing under it run
    void layoutEditorDragsNudgesAndSizesTheBoxUnderTheMouse() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module weather = Modules.byId("weather");
        double x = weather.o.x, y = weather.o.y;
        int scale = weather.o.scale;
        // The weather box is placed at x 20, y 80, so the drag below has room both up and right.
        weather.o.x = 20;
        weather.o.y = 80;
        Window w = mc.getWindow();
        with(() -> {
            try {
                UserInput.key(mc, GLFW.GLFW_KEY_F4, 0);
                Host.tick(1);
                assertInstanceOf(LayoutScreen.class, mc.screen);
                int[] b = Modules.bounds(weather, mc, w.getGuiScaledWidth(), w.getGuiScaledHeight());
                UserInput.move(mc, b[0] + 5, b[1] + 5);
                UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, true);
                // The drag starts inside the box and moves by (+30, -15).
                UserInput.move(mc, b[0] + 35, b[1] - 15);
                UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);
                UserInput.key(mc, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_MOD_SHIFT);   // 10 px more
                int[] moved = Modules.bounds(weather, mc, w.getGuiScaledWidth(), w.getGuiScaledHeight());
                // 30 from the drag plus 10 from shift+right makes 40 right. The expected 20 up is
                // more than the drag's 15.
                assertEquals(b[0] + 40, moved[0]);
                assertEquals(b[1] - 20, moved[1]);
                // One wheel step up over the box raises its scale by 5.
                UserInput.scroll(mc, moved[0] + 5, moved[1] + 5, 1);
                assertEquals(scale + 5, weather.o.scale);
            } finally {
                mc.setScreen(null);
                weather.o.x = x;
                weather.o.y = y;
                weather.o.scale = scale;
            }
        }, "weather");
    }

    @Test // job 38
    void spearHudShowsTheJabMeterThenTheChargeOnceUsed() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        ItemStack spear = new ItemStack(Items.IRON_SWORD);
        // The KINETIC_WEAPON component on a plain iron sword is what the spear HUD reacts to.
        spear.set(DataComponents.KINETIC_WEAPON, new KineticWeapon(10, Optional.empty(), Optional.empty(),
                Optional.of(new KineticWeapon.Condition(20, 0.5f)), 1f));
        p.setItemSlot(EquipmentSlot.MAINHAND, spear);
        with(() -> {
            Host.tick(5);
            assertTrue(Drawn.hud(mc).has("JAB READY"));
            mc.gameMode.useItem(p, InteractionHand.MAIN_HAND);   // what the use key does with a spear
            Host.tick(3);
            assertTrue(Drawn.hud(mc).has("CHARGING"));
            Host.tick(10);
            Drawn hud = Drawn.hud(mc);
            // The expected damage is built with String.format in the default locale, so its
            // decimal separator matches whatever the HUD uses under that same locale.
            assertTrue(hud.has(String.format("≈ %.1f dmg", 0.0)) && hud.has("DMG"), hud.strings().toString());
            p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            // Swapping in a sword without the component hides the charge readout.
            assertFalse(Drawn.hud(mc).has("DMG"));
        }, "spearhud");
    }

    @Test // job 39
    void vanillaAdvancementPopupIsDroppedForAChatLineOthersStay() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module hide = Modules.byId("noAdvToast");
        boolean chat = hide.flag("chat");
        ToastManager toasts = mc.getToastManager();
        AdvancementToast stone = new AdvancementToast(new AdvancementHolder(Identifier.withDefaultNamespace("story/mine_stone"),
                new Advancement(Optional.of(new DisplayInfo(Component.literal("Stone Age"))))));
        // The advancement from another namespace, with no display info, is the one whose popup
        // must stay.
        AdvancementToast other = new AdvancementToast(new AdvancementHolder(Identifier.fromNamespaceAndPath("othermod", "a"),
                new Advancement(Optional.empty())));
        // The toast queue is emptied first, so getToast can only find toasts this test adds.
        toasts.clear();
        with(() -> {
            try {
                hide.o.flags.put("chat", true);
                toasts.addToast(stone);
                // The vanilla advancement's popup is dropped, and a chat line with its title
                // appears as the newest message instead.
                assertNull(toasts.getToast(AdvancementToast.class, Toast.NO_TOKEN));
                assertEquals("Advancement: Stone Age",
                        ((ChatComponentAccessor) mc.gui.getChat()).noway$all().get(0).content().getString());
                toasts.addToast(other);   // another mod's advancement keeps its popup
                assertSame(other, toasts.getToast(AdvancementToast.class, Toast.NO_TOKEN));
            } finally {
                hide.o.flags.put("chat", chat);
                toasts.clear();
            }
        }, "noAdvToast");
    }
}
