package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrelix.client.mixin.ChatComponentAccessor;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.AdvancementToast;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.KineticWeapon;

import org.joml.Vector2f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/**
 * The HUD modules (JOBS.md "HUD modules"), read off what the game's HUD pass drew: the module on,
 * the world or the user's input changed, then one pass of the game's HUD.
 */
class HudJobsTest {

    /** One HUD pass of the game, keeping each text it drew and each filled box, in GUI pixels. */
    private static final class Drawn extends GuiGraphicsExtractor {
        record Text(String s, float x, float y) {}

        final List<Text> texts = new ArrayList<>();
        final List<int[]> fills = new ArrayList<>(); // x0, y0, x1, y1, colour

        Drawn(Minecraft mc) {
            super(mc, new GuiRenderState(), 0, 0);
            mc.gui.extractRenderState(this, mc.getDeltaTracker());
        }

        @Override
        public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
            StringBuilder b = new StringBuilder();
            text.accept((i, style, cp) -> { b.appendCodePoint(cp); return true; });
            Vector2f p = pose().transformPosition(x, y, new Vector2f());
            if (color >>> 24 != 0) texts.add(new Text(b.toString(), p.x, p.y));
            super.text(font, text, x, y, color, shadow);
        }

        @Override
        public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
            Vector2f a = pose().transformPosition(x0, y0, new Vector2f()), b = pose().transformPosition(x1, y1, new Vector2f());
            fills.add(new int[] {Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color});
            super.fill(pipeline, x0, y0, x1, y1, color);
        }

        boolean has(String s) {
            return texts.stream().anyMatch(t -> t.s().equals(s));
        }

        Text find(String s) {
            return texts.stream().filter(t -> t.s().equals(s)).findFirst()
                    .orElseThrow(() -> new AssertionError(s + " not drawn: " + texts));
        }
    }

    /** Switches the modules on, runs the body, and puts their switches back. */
    private static void with(Runnable body, String... ids) {
        Map<String, Boolean> was = new HashMap<>();
        for (String id : ids) was.put(id, Modules.byId(id).enabled);
        try {
            for (String id : ids) Modules.byId(id).enabled = true;
            body.run();
        } finally {
            was.forEach((id, on) -> Modules.byId(id).enabled = on);
        }
    }

    @Test // job 24 (targetblock and targetentity need aiming: later)
    void worldAndPlayerReadoutsShowTheClockWeatherPlaceHeadingAndLevel() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        // a player the server does not list (an NPC) stands next to you
        AbstractClientPlayer npc = new AbstractClientPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Guard"));
        npc.snapTo(-18.5, 65, 17.5, 0f, 0f);
        mc.level.addEntity(npc);
        with(() -> {
            Host.tick(6500);                       // the clock starts at 0 (06:00) in the fresh world
            p.snapTo(-20.5, 65, 17.5, 90f, 0f);    // facing west
            p.experienceLevel = 7;
            p.experienceProgress = 0.25f;
            p.fallDistance = 7.2;
            Drawn hud = new Drawn(mc);
            for (String s : List.of("12:30", "Day", "Night in 300s", "Clear", "Biome: plains", "Nether: -3  2",
                    "W  270°", "Level 7  (25%)", "Fall damage: 2.5 hearts", "No Way 1.0.0", "0 online",
                    "Players near: 0", LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.GERMAN)))
                assertTrue(hud.has(s), s + " in " + hud.texts);
            for (String re : List.of("\\d\\d\\.\\d\\d\\.\\d{4}", "\\d+:\\d\\d:\\d\\d"))   // date, session time
                assertTrue(hud.texts.stream().anyMatch(t -> t.s().matches(re)), re + " in " + hud.texts);
        }, "daytime", "dayphase", "nighttimer", "weather", "biome", "netherpos", "heading", "xplevel",
                "falldamage", "nowayver", "playercount", "nearbyplayers", "weekday", "realdate", "playtime");
    }

    @Test // job 24
    void inventoryReadoutsCountWhatIsCarriedAndHideWhatIsNot() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        with(() -> {
            ItemStack pick = new ItemStack(Items.DIAMOND_PICKAXE);
            pick.setDamageValue(1000);
            ItemStack elytra = new ItemStack(Items.ELYTRA);
            elytra.setDamageValue(32);
            p.getInventory().setItem(0, pick);
            p.getInventory().setItem(1, new ItemStack(Items.ARROW, 64));
            p.getInventory().setItem(2, new ItemStack(Items.SPECTRAL_ARROW, 10));
            p.getInventory().setItem(3, new ItemStack(Items.BREAD, 5));
            p.getInventory().setItem(4, new ItemStack(Items.TOTEM_OF_UNDYING));
            p.setItemSlot(EquipmentSlot.CHEST, elytra);
            Drawn hud = new Drawn(mc);
            for (String s : List.of("561 / 1561", "Free slots: 31", "Items: 82", "Arrows: 74", "Food: 5", "Totems: 1",
                    "Elytra 400 / 432"))
                assertTrue(hud.has(s), s + " in " + hud.texts);
            assertTrue(hud.texts.stream().noneMatch(t -> t.s().startsWith("Pearls")), "no pearls, no row");
        }, "helddura", "freeslots", "itemcount", "arrows", "foodcount", "totems", "pearls", "elytradura");
    }

    /** The number in the distance-walked readout. */
    private static int walked(Minecraft mc) {
        Drawn.Text t = new Drawn(mc).texts.stream().filter(x -> x.s().startsWith("Walked: ")).findFirst().orElseThrow();
        return Integer.parseInt(t.s().replaceAll("\\D", ""));
    }

    @Test // job 24
    void walkedDistanceLeavesTeleportsOutAndLastDeathShowsWhereYouDied() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        with(() -> {
            Host.tick(1);
            int before = walked(mc);
            for (int i = 1; i <= 4; i++) {
                p.setPos(0.5 + 3 * i, 65, 0.5);
                Host.tick(1);
            }
            p.setPos(200.5, 65, 0.5);   // a teleport, not a walk
            Host.tick(1);
            assertEquals(before + 12, walked(mc));

            p.setHealth(0f);
            Host.tick(1);
            assertTrue(new Drawn(mc).has("Death: 200 65 0"));
        }, "distwalked", "lastdeath");
        p.setHealth(p.getMaxHealth());
    }

    @Test // job 25
    void armorStatusShowsWhatIsLeftOfEachWornPieceInPointsOrPercent() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        Modules.Module armor = Modules.byId("armor");
        boolean percent = armor.flag("percent");
        ItemStack helmet = new ItemStack(Items.DIAMOND_HELMET);
        helmet.setDamageValue(63);
        p.setItemSlot(EquipmentSlot.HEAD, helmet);
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        with(() -> {
            try {
                armor.o.flags.put("percent", false);
                Drawn hud = new Drawn(mc);
                assertTrue(hud.has("300") && hud.has("240"), hud.texts.toString());
                armor.o.flags.put("percent", true);
                hud = new Drawn(mc);
                assertTrue(hud.has("83%") && hud.has("100%"), hud.texts.toString());
            } finally {
                armor.o.flags.put("percent", percent);
            }
        }, "armor");
    }

    @Test // job 25: the keystrokes' letters are blank in this build; the held key still lights up
    void keystrokesLightTheKeyWhileItIsHeld() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        int lit = 0xE6F5F5F7;
        with(() -> {
            UserInput.press(mc, GLFW.GLFW_KEY_W, 0);
            try {
                assertEquals(1, new Drawn(mc).fills.stream().filter(f -> f[4] == lit).count());
            } finally {
                UserInput.release(mc, GLFW.GLFW_KEY_W, 0);
            }
            assertEquals(0, new Drawn(mc).fills.stream().filter(f -> f[4] == lit).count());
        }, "keys");
    }

    @Test // job 25: the resources box stops at its small-caps title (blank); its rows, one per kind, run before it
    void resourcesListOneRowPerStackableKindAndLeaveGearOut() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        Modules.Module res = Modules.byId("resources");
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
            UserInput.move(mc, 0, 0);
            Host.tick(1);
            p.snapTo(0.5, 65, 0.5, 0f, 0f);   // facing south
            Window w = mc.getWindow();
            UserInput.move(mc, 600.0 * w.getGuiScaledWidth() / w.getScreenWidth(), 0);   // 600 px: 90 degrees right
            Host.tick(1);
            Drawn hud = new Drawn(mc);
            CompassConfig cfg = CompassConfig.get();
            CompassRenderer.Bounds b = CompassRenderer.bounds(cfg, w.getGuiScaledWidth(), w.getGuiScaledHeight());
            // "W" sits in the middle of the bar: its left edge half a letter (3 px) left of the centre
            assertEquals(b.x() + b.width() / 2f, hud.find("W").x() + 3 * cfg.scale / 100f, 1f);
            assertTrue(hud.has("270"), hud.texts.toString());   // the heading readout
            assertFalse(hud.has("E"));                           // behind you, off the bar
        }, "compass");
    }

    @Test // job 28
    void mouseTrackerDotFollowsTheMouse() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        with(() -> {
            UserInput.move(mc, 0, 0);
            Host.tick(3);
            int[] still = head(new Drawn(mc));
            Window w = mc.getWindow();
            UserInput.move(mc, 100.0 * w.getGuiScaledWidth() / w.getScreenWidth(), 0);
            Host.tick(1);
            int[] moved = head(new Drawn(mc));
            assertTrue(moved[0] > still[0] + 5, still[0] + " -> " + moved[0]);
            assertEquals(still[1], moved[1]);
        }, "mousetrack");
    }

    /** The mouse tracker's head dot: the opaque 4 px square. */
    private static int[] head(Drawn hud) {
        return hud.fills.stream().filter(f -> f[4] >>> 24 == 0xFF && f[2] - f[0] == f[3] - f[1] && f[2] - f[0] >= 4)
                .reduce((a, b) -> b).orElseThrow();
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
        weather.o.y = 100.0 * (sh - 70) / (sh - 16);   // the one-line box just over the action bar
        with(() -> {
            try {
                assertTrue(new Drawn(mc).has("Clear"));
                mc.getConnection().handleSetActionBarText(new ClientboundSetActionBarTextPacket(Component.literal("Welcome")));
                Drawn hud = new Drawn(mc);
                assertTrue(hud.has("Welcome"));
                assertFalse(hud.has("Clear"));
                room.o.flags.put("action", false);   // the action bar unticked in its settings
                assertTrue(new Drawn(mc).has("Clear"));
            } finally {
                weather.o.x = x;
                weather.o.y = y;
                room.o.flags.put("action", action);
                Host.tick(60);   // the action bar fades
            }
        }, "weather", "makeroom");
    }

    @Test // job 35
    void wornToolAndEndingEffectEachWarnOnceWithAPing() {
        Minecraft mc = Host.start();
        LocalPlayer p = Host.joinWorld();
        SoundManager sounds = mc.getSoundManager();
        List<SoundInstance> played = new ArrayList<>();
        mc.setSoundManager(new SoundManager() {
            @Override public void play(SoundInstance sound) { played.add(sound); }
        });
        ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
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
                assertEquals(2, played.size());
                assertTrue(new Drawn(mc).has("8%"));   // the blinking box
            }, "duraalert", "potionalert");
        } finally {
            mc.setSoundManager(sounds);
        }
    }

    @Test // job 37: the editor's name pill stops at a blank (small caps); moving and sizing under it run
    void layoutEditorDragsNudgesAndSizesTheBoxUnderTheMouse() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module weather = Modules.byId("weather");
        double x = weather.o.x, y = weather.o.y;
        int scale = weather.o.scale;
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
                UserInput.move(mc, b[0] + 35, b[1] - 15);
                UserInput.button(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, false);
                UserInput.key(mc, GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_MOD_SHIFT);   // 10 px more
                int[] moved = Modules.bounds(weather, mc, w.getGuiScaledWidth(), w.getGuiScaledHeight());
                assertEquals(b[0] + 40, moved[0]);
                assertEquals(b[1] - 20, moved[1]);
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
        spear.set(DataComponents.KINETIC_WEAPON, new KineticWeapon(10, Optional.empty(), Optional.empty(),
                Optional.of(new KineticWeapon.Condition(20, 0.5f)), 1f));
        p.setItemSlot(EquipmentSlot.MAINHAND, spear);
        with(() -> {
            Host.tick(5);
            assertTrue(new Drawn(mc).has("JAB READY"));
            mc.gameMode.useItem(p, InteractionHand.MAIN_HAND);   // what the use key does with a spear
            Host.tick(3);
            assertTrue(new Drawn(mc).has("CHARGING"));
            Host.tick(10);
            Drawn hud = new Drawn(mc);
            assertTrue(hud.has(String.format("≈ %.1f dmg", 0.0)) && hud.has("DMG"), hud.texts.toString());
            p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            assertFalse(new Drawn(mc).has("DMG"));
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
        AdvancementToast other = new AdvancementToast(new AdvancementHolder(Identifier.fromNamespaceAndPath("othermod", "a"),
                new Advancement(Optional.empty())));
        toasts.clear();
        with(() -> {
            try {
                hide.o.flags.put("chat", true);
                toasts.addToast(stone);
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
