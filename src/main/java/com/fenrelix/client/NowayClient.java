/*
 * Wires the client mod together at startup: it loads configuration, starts the feature subsystems,
 * and registers game callbacks, key bindings, a per-tick handler, lifecycle and connection hooks,
 * HUD layers and screen hooks. The end-of-tick handler drives each subsystem's tick and turns
 * queued key presses into screens or actions, mostly only when no screen is open. Two static
 * helpers run later from those callbacks: one inserts a menu button into the vanilla pause screen,
 * and one restores two key bindings once per config directory, guarded by a marker file and the
 * keyFixDone flag. At client start it also force-loads a fixed list of game classes and logs how
 * many failed.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.fenrelix.client.mixin.ScreenInvoker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NowayClient implements ClientModInitializer {

    /**
     * Pixel gap between the inserted menu button and the narrowed mods button in addPauseButton.
     */
    private static final int GAP = 8;
    private static final Logger LOGGER = LoggerFactory.getLogger("Noway");

    @Override
    public void onInitializeClient() {
        // Config and theme load before any subsystem init call and before any callback below is
        // registered.
        CompassConfig.load();
        Theme.load();
        ShieldPacks.register();
        NowayNet.start();
        ServerLocks.init();
        ServerDrag.init();
        EmoteChannel.init();
        PackA.init();
        PackB.init();
        PackC.init();
        PackD.init();
        FriendsApi.init();
        Profiles.init();
        CorzPack.init();
        HoloMap.init();

        // Counts only client-side attacks on living entities, bumping the combo, the total hit
        // count and the last-hit time. PASS lets the attack go ahead and leaves later callbacks
        // free to run.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (world.isClientSide() && entity instanceof LivingEntity) {
                Modules.combo++;
                MoreModules.totalHits++;
                Modules.lastHit = System.currentTimeMillis();
            }
            return InteractionResult.PASS;
        });
        // Reports the clicked block position on the client side only; PASS leaves the use action
        // untouched.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (world.isClientSide()) Hover.clicked(hit.getBlockPos());
            return InteractionResult.PASS;
        });

        // Every key below is registered under this one category, with the listed GLFW key as its
        // default.
        KeyMapping.Category cat = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("noway", "main"));
        KeyMapping menu = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.menu", GLFW.GLFW_KEY_RIGHT_SHIFT, cat));
        KeyMapping emotes = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.emotes", GLFW.GLFW_KEY_X, cat));
        KeyMapping editor = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.editor", GLFW.GLFW_KEY_F4, cat));
        KeyMapping kMap = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.holomap", GLFW.GLFW_KEY_M, cat));
        KeyMapping kWp = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.waypoint", GLFW.GLFW_KEY_N, cat));
        KeyMapping kWhere = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.whereis", GLFW.GLFW_KEY_H, cat));
        KeyMapping kCoords = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.coords", GLFW.GLFW_KEY_J, cat));
        // Shares the default J with the coords key; the tick handler resolves the overlap through
        // WorldShare.ateKey.
        KeyMapping kWorld = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.worldjoin", GLFW.GLFW_KEY_J, cat));
        KeyMapping kFree = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.freecam", GLFW.GLFW_KEY_F6, cat));
        // Stored in a static field of AfkView rather than a local, and assigned before
        // AfkView.init() runs further down.
        AfkView.KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.afkswitch", GLFW.GLFW_KEY_F9, cat));
        // Left Alt is also the key the emote handler checks, so holding it while pressing the
        // emote key takes the other branch.
        KeyMapping kPersp = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.perspective", GLFW.GLFW_KEY_LEFT_ALT, cat));
        KeyMapping insp1 = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.inspiration1", GLFW.GLFW_KEY_LEFT_BRACKET, cat));
        KeyMapping insp2 = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.noway.inspiration2", GLFW.GLFW_KEY_RIGHT_BRACKET, cat));

        // Runs after every client tick. Each while loop drains all presses queued since the last
        // tick, so extra presses made while a screen is open are consumed and dropped.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // keyFix runs on the first tick only. The flag is set before the call, so a failure
            // inside keyFix is not retried.
            if (!keyFixDone) {
                keyFixDone = true;
                keyFix(mc, editor, emotes);
            }
            NoNarrator.tick(mc);
            Modules.tick(mc);
            DevScreen.tick(mc);
            FriendsApi.tick(mc);
            Emotes.tick(mc);
            // ChatIntel ticks only while the entity scan is switched on.
            if (EntityScan.on()) ChatIntel.tick(mc);
            while (menu.consumeClick()) {
                if (mc.screen == null) mc.setScreen(new MenuScreen());
            }
            // These receive the key mapping itself and read its state on their own, so no press is
            // drained here.
            Perspective.tick(mc, kPersp);
            FreeCam.tick(mc, kFree);
            while (kMap.consumeClick()) HoloMap.open(mc);
            while (kWp.consumeClick()) {
                // Needs no open screen, a player in the world and the waypoints module active; the
                // screen gets null as its argument.
                if (mc.screen == null && mc.player != null && Modules.byId("waypoints").active()) mc.setScreen(new WaypointScreen(null));
            }
            while (kWhere.consumeClick()) {
                if (mc.screen == null && mc.player != null && Modules.byId("whereis").active()) mc.setScreen(new WhereIsScreen(null));
            }
            // WorldShare.tick runs before the coords loop, so the ateKey flag that loop reads is
            // already set for this tick. With both keys on J, a press while ateKey is true is
            // drained without copying coordinates.
            WorldShare.tick(mc, kWorld);
            while (kCoords.consumeClick()) {
                if (mc.screen == null && !WorldShare.ateKey && Modules.byId("coordscopy").active()) Alerts.copyCoords(mc);
            }
            while (insp1.consumeClick()) {
                if (mc.screen == null && Modules.byId("inspiration").active()) Inspiration.first(mc);
            }
            while (insp2.consumeClick()) {
                if (mc.screen == null && Modules.byId("inspiration").active()) Inspiration.second(mc);
            }
            while (editor.consumeClick()) {
                if (mc.screen == null && mc.player != null) mc.setScreen(new LayoutScreen(null, null));
            }
            while (emotes.consumeClick()) {
                if (mc.screen == null && mc.player != null) {
                    // Either Alt key held turns the emote key into a call to flatOff; otherwise
                    // the emote wheel opens.
                    if (InputConstants.isKeyDown(mc.getWindow(), GLFW.GLFW_KEY_LEFT_ALT)
                            || InputConstants.isKeyDown(mc.getWindow(), GLFW.GLFW_KEY_RIGHT_ALT)) {
                        Emotes.flatOff();
                    } else {
                        mc.setScreen(new EmoteWheelScreen());
                    }
                }
            }
        });

        // Branding, title update and AFK start share one try, so a Throwable from any of them is
        // logged and the class check below still runs.
        ClientLifecycleEvents.CLIENT_STARTED.register(mc -> {
            try {
                WindowBrand.apply(mc);
                mc.updateTitle();
                AfkMode.start(mc);
            } catch (Throwable t) {
                LOGGER.error("[Noway] window icon failed: {}", t.toString());
            }
            // Game classes loaded one by one below to confirm that each can be loaded and
            // initialized.
            String[] targets = {
                "net.minecraft.client.Camera",
                "net.minecraft.client.KeyboardHandler",
                "net.minecraft.client.Minecraft",
                "net.minecraft.client.MouseHandler",
                "net.minecraft.client.Options",
                "net.minecraft.client.gui.Gui",
                "net.minecraft.client.gui.GuiGraphicsExtractor",
                "net.minecraft.client.gui.components.Button",
                "net.minecraft.client.gui.components.ChatComponent",
                "net.minecraft.client.gui.components.ChatComponent$1",
                "net.minecraft.client.gui.components.PlayerTabOverlay",
                "net.minecraft.client.gui.components.toasts.AdvancementToast",
                "net.minecraft.client.gui.components.toasts.ToastManager",
                "net.minecraft.client.gui.screens.ChatScreen",
                "net.minecraft.client.gui.screens.LevelLoadingScreen",
                "net.minecraft.client.gui.screens.LoadingOverlay",
                "net.minecraft.client.gui.screens.Screen",
                "net.minecraft.client.gui.screens.achievement.StatsScreen",
                "net.minecraft.client.gui.screens.achievement.StatsScreen$GeneralStatisticsList$Entry",
                "net.minecraft.client.gui.screens.achievement.StatsScreen$ItemStatisticsList",
                "net.minecraft.client.gui.screens.achievement.StatsScreen$ItemStatisticsList$ItemRow",
                "net.minecraft.client.gui.screens.achievement.StatsScreen$MobsStatisticsList$MobRow",
                "net.minecraft.client.gui.screens.achievement.StatsScreen$StatisticsTab",
                "net.minecraft.client.gui.screens.inventory.AbstractContainerScreen",
                "net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen",
                "net.minecraft.client.gui.screens.inventory.MerchantScreen",
                "net.minecraft.client.model.player.PlayerModel",
                "net.minecraft.client.multiplayer.ClientPacketListener",
                "net.minecraft.client.player.AbstractClientPlayer",
                "net.minecraft.client.player.LocalPlayer",
                "net.minecraft.client.player.KeyboardInput",
                "net.minecraft.client.renderer.ItemInHandRenderer",
                "net.minecraft.client.renderer.GameRenderer",
                "net.minecraft.client.renderer.LevelRenderer",
                "net.minecraft.client.renderer.PostChain",
                "net.minecraft.client.renderer.PostPass",
                "net.minecraft.client.renderer.LightmapRenderStateExtractor",
                "net.minecraft.client.renderer.ScreenEffectRenderer",
                "net.minecraft.client.renderer.debug.DebugRenderer",
                "net.minecraft.client.renderer.entity.ItemEntityRenderer",
                "net.minecraft.client.renderer.entity.LivingEntityRenderer",
                "net.minecraft.client.renderer.entity.layers.CapeLayer",
                "net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer",
                "net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer",
                "net.minecraft.client.renderer.entity.player.AvatarRenderer",
                "net.minecraft.client.renderer.entity.state.ItemEntityRenderState",
                "net.minecraft.client.renderer.fog.FogRenderer",
                "net.minecraft.client.renderer.item.ItemStackRenderState$LayerRenderState",
                "net.minecraft.client.renderer.item.SpecialModelWrapper",
                "net.minecraft.client.renderer.special.ShieldSpecialRenderer",
                "net.minecraft.client.renderer.state.gui.GuiRenderState",
                "net.minecraft.client.renderer.texture.OverlayTexture",
                "net.minecraft.client.sounds.SoundBufferLibrary",
                "net.minecraft.client.sounds.SoundEngine",
                "net.minecraft.world.entity.item.ItemEntity",
                "net.minecraft.world.item.ItemStack"
            };
            // Under the intermediary runtime namespace these named classes do not exist under
            // these names, so every lookup would fail; the check ends here instead.
            if ("intermediary".equals(FabricLoader.getInstance().getMappingResolver().getCurrentRuntimeNamespace())) {
                LOGGER.info("[Noway] mixin check skipped (intermediary runtime)");
                return;
            }
            int bad = 0;
            for (String t : targets) {
                try {
                    // Initialize is true, so static initializers run and any error from loading or
                    // transforming the class surfaces here. Each failure is counted and logged,
                    // and the loop moves on to the next name.
                    Class.forName(t, true, NowayClient.class.getClassLoader());
                } catch (Throwable e) {
                    bad++;
                    LOGGER.error("[Noway] mixin check FAILED for {}: {}", t, e.toString());
                }
            }
            // With all 56 names loading, this logs "56 classes, 0 problems".
            LOGGER.info("[Noway] mixin check: {} classes, {} problems", targets.length, bad);
        });

        AccountBar.hook();
        AfkMode.hook();
        AfkView.init();
        FastVillager.hook();
        ChestSearch.hook();
        RecipeLookup.hook();
        ChestPeek.hook();
        // Makes the block scan skip positions the chest peek already covers; the client instance
        // is fetched each time the predicate is called.
        BlockScan.skip = p -> ChestPeek.covers(Minecraft.getInstance(), p);
        SortItem.hook();
        Features.hookScreens();

        // On disconnect the chat history and TPS tracker are reset before the Xaero sync is
        // attempted.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> {
            ChatHistory.left();
            TpsTracker.reset();
            try {
                XaeroSync.sync(mc);
            } catch (Exception e) {
            }
        });

        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN
                .register((handler, sender, mc) -> {
                    // The TPS tracker also resets on join, and the server address is remembered
                    // only when a current server entry exists.
                    TpsTracker.reset();
                    net.minecraft.client.multiplayer.ServerData sd = mc.getCurrentServer();
                    if (sd != null) AccountBar.rememberServer(sd.ip);
                });

        // Puts gamma and the options changed by OptionMods back as the client stops.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            Features.restoreGamma(mc);
            OptionMods.restoreAll(mc);
        });

        // Nothing is drawn while the emote wheel is open. The custom crosshair is used only when
        // its module is active and no screen is open, and even then it is hidden by hideGui; in
        // every other case the vanilla crosshair draws.
        HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR, orig -> (g, tracker) -> {
            Modules.Module cx = Modules.byId("crosshair");
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen instanceof EmoteWheelScreen) return;
            if (cx.active() && mc.screen == null) {
                if (!mc.options.hideGui) Crosshair.draw(g, mc, cx);
            } else {
                orig.extractRenderState(g, tracker);
            }
        });

        PauseMenu.hook();
        ScoreboardBox.hook();
        MakeRoom.hook();
        // The finally block makes sure MakeRoom.clear runs even when a module's render throws.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("noway", "hud"),
                (g, tracker) -> {
                    try {
                        Modules.render(g);
                    } finally {
                        MakeRoom.clear();
                    }
                });
        // addLast draws in registration order, so these layers sit above the main hud layer and
        // holoend runs last, ending the frame after all of them.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("noway", "grounditem"), GroundItemHover::draw);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("noway", "entityscan"), EntityScan::draw);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("noway", "blockscan"), BlockScan::draw);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("noway", "chestpeek"), ChestPeek::draw);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("noway", "holoend"),
                (g, tracker) -> MakeRoom.endFrame());

        // Runs after every screen's init, the pause screen and loading or connection screens
        // included.
        ScreenEvents.AFTER_INIT.register((mc, screen, sw, sh) -> {
            String sn = screen.getClass().getSimpleName();
            boolean own = PauseMenu.applies(screen);
            // Watermarks pause screens that PauseMenu does not handle, plus screens whose simple
            // class name contains one of these words; LevelLoadingScreen, for example, matches
            // "Loading".
            if ((screen instanceof PauseScreen && !own)
                    || sn.contains("Loading") || sn.contains("Receiving") || sn.contains("Connect")
                    || sn.contains("Progress") || sn.contains("Reconfig")
                    || sn.contains("GenericMessage") || sn.contains("Disconnected")) {
                ScreenEvents.afterExtract(screen).register((s, g, mx, my, pt) -> Watermark.draw(g, mc));
            }
            // The button is added on the screen's first tick, not during init. The one-element
            // array is a mutable flag the lambda can change, limiting the insert to once per
            // screen instance.
            if (screen instanceof PauseScreen && !own) {
                final boolean[] done = {false};
                ScreenEvents.afterTick(screen).register(s -> {
                    if (!done[0]) {
                        done[0] = true;
                        addPauseButton(mc, s);
                    }
                });
            }
        });
    }

    /**
     * Scans the screen's widgets, logging each one and ignoring any under 12 pixels tall. It
     * tracks the widest widget, the lowest bottom edge and the first widget whose label starts
     * with "mods". If a mods button exists it is split to make room for the new button; otherwise
     * the new button goes under the lowest widget at the widest one's size; with no usable widgets
     * nothing is added.
     */
    private static void addPauseButton(Minecraft mc, Screen screen) {
        List<AbstractWidget> widgets = Screens.getWidgets(screen);
        AbstractWidget mods = null;
        AbstractWidget widest = null;
        int bottom = 0;
        for (AbstractWidget wd : widgets) {
            LOGGER.info("[Noway] pause widget {} \"{}\" x={} y={} w={} h={}",
                    wd.getClass().getSimpleName(), wd.getMessage().getString(),
                    wd.getX(), wd.getY(), wd.getWidth(), wd.getHeight());
            if (wd.getHeight() < 12) continue;
            if (widest == null || wd.getWidth() > widest.getWidth()) widest = wd;
            bottom = Math.max(bottom, wd.getY() + wd.getHeight());
            if (mods == null && wd.getMessage().getString().trim().toLowerCase().startsWith("mods")) mods = wd;
        }
        Button b;
        if (mods != null) {
            int full = mods.getWidth(), x = mods.getX();
            // Worked case: a mods button 204 wide gives half = (204 - 8) / 2 = 98, so the new
            // button spans x to x+98 and mods moves to x+106 with width 98. For width 205, half is
            // still 98 and mods gets 99, the leftover pixel.
            int half = (full - GAP) / 2;
            b = Button.builder(Component.literal("No Way Client"), btn -> mc.setScreen(new MenuScreen()))
                    .bounds(x, mods.getY(), half, mods.getHeight()).build();
            mods.setX(x + half + GAP);
            mods.setWidth(full - half - GAP);
        } else if (widest != null) {
            // Placed 4 pixels below the lowest widget's bottom edge, at the widest widget's x
            // position, width and height.
            b = Button.builder(Component.literal("No Way Client"), btn -> mc.setScreen(new MenuScreen()))
                    .bounds(widest.getX(), bottom + 4, widest.getWidth(), widest.getHeight()).build();
        } else return;
        ((ScreenInvoker) screen).noway$addWidget(b);
    }

    /**
     * Set on the first tick so that keyFix is called only once per run.
     */
    private static boolean keyFixDone;

    /**
     * Uses a marker file in the config directory. If the file is absent it is written first, then
     * every given key that is unbound is set back to its default; if the file exists nothing
     * changes. Bindings are rebuilt and options saved only when at least one key changed, and any
     * Throwable ends in a logged warning.
     */
    private static void keyFix(Minecraft mc, KeyMapping... keys) {
        try {
            Path mark = FabricLoader.getInstance().getConfigDir().resolve("noway-keyfix2.txt");
            boolean changed = false;
            if (!Files.exists(mark)) {
                // The marker is written before any key is touched, so even a failed pass is not
                // repeated on a later run.
                Files.writeString(mark, "1");
                for (KeyMapping k : keys) {
                    if (k.isUnbound()) {
                        k.setKey(k.getDefaultKey());
                        changed = true;
                        org.slf4j.LoggerFactory.getLogger("Noway").info("[Noway] keyfix: {} back on {}", k.getName(), k.saveString());
                    }
                }
            }
            if (!changed) return;
            // Rebuilds the key-to-mapping lookup so the restored bindings take effect at once,
            // then saves the options so they persist.
            KeyMapping.resetMapping();
            mc.options.save();
        } catch (Throwable t) {
            org.slf4j.LoggerFactory.getLogger("Noway").warn("[Noway] keyfix failed: {}", t.toString());
        }
    }
}
