package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/** The game's keys, clicks, packets and frames, and Fabric API's events, reaching the mod. */
class GameInputJoinsTest {
    private static void click(Minecraft mc, int button) {
        UserInput.button(mc, button, 0, true);
        UserInput.button(mc, button, 0, false);
    }

    /** Puts back a config file as it was before the test (absent or with its bytes). */
    private static void restore(Path file, byte[] was) throws Exception {
        if (was == null) Files.deleteIfExists(file);
        else Files.write(file, was);
    }

    /** Jobs 23 (combo), 24 (totalhits), 29 (crosshairhit): a left click on a mob in reach is a hit. */
    @Test
    void leftClickOnAMobInReachCountsAHit() {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Zombie zombie = new Zombie(EntityType.ZOMBIE, player.level());
        zombie.snapTo(0.5, 65, 2.5, 180f, 0f);   // two blocks ahead of the player
        mc.level.addEntity(zombie);
        int hits = MoreModules.totalHits;
        try {
            click(mc, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            Host.tick(1);
            assertEquals(hits + 1, MoreModules.totalHits);
            assertEquals(1, Modules.combo);
        } finally {
            MoreModules.totalHits = hits;
            Modules.combo = 0;
            mc.level.removeEntity(zombie.getId(), Entity.RemovalReason.DISCARDED);
        }
    }

    /** Jobs 71 (hover), 72 (whereis): the chest right-clicked is the one whose opened screen is remembered. */
    @Test
    void rightClickedChestIsRememberedWithWhatItsScreenShows() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module hover = Modules.byId("hover");
        boolean was = hover.enabled;
        Path file = FabricLoader.getInstance().getConfigDir().resolve("noway-hover.json");
        byte[] saved = Files.exists(file) ? Files.readAllBytes(file) : null;
        BlockPos pos = new BlockPos(0, 65, 2);
        String key = mc.level.dimension().identifier() + "@" + pos.asLong();
        try {
            hover.enabled = true;
            mc.level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
            ChestBlockEntity chest = (ChestBlockEntity) mc.level.getBlockEntity(pos);
            chest.setItem(0, new ItemStack(Items.DIAMOND, 3));
            player.setXRot(30f);   // looking down at the chest ahead
            click(mc, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            Host.tick(1);
            // The server answers the click by opening the chest.
            ChestMenu menu = new ChestMenu(1, player.getInventory(), chest, 3);
            player.containerMenu = menu;
            mc.setScreen(new AbstractContainerScreen<>(menu, player.getInventory(), Component.literal("Chest")) {});
            Host.tick(1);
            List<ItemStack> seen = Hover.all().get(key);
            assertEquals(Items.DIAMOND, seen.get(0).getItem());
            assertEquals(3, seen.get(0).getCount());
        } finally {
            player.closeContainer();
            Hover.all().remove(key);
            hover.enabled = was;
            mc.level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            Host.tick(1);   // the closed screen saves what is remembered
            restore(file, saved);
        }
    }

    /** Job 132 (sellstats): an auction sale told by the server in the chat is counted. */
    @Test
    void auctionSaleMessageFromTheServerIsCounted() throws Exception {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Path file = FabricLoader.getInstance().getConfigDir().resolve("noway-sellstats.json");
        byte[] saved = Files.exists(file) ? Files.readAllBytes(file) : null;
        ServerData server = Modules.devServer;
        double ses = SellPack.ahSes, all = SellPack.ahAll, money = SellPack.sesMoney, allMoney = SellPack.allMoney;
        long sold = SellPack.lastSale, active = SellPack.sesActiveMs;
        int events = SellPack.EVENTS.size();
        try {
            // The host joins single-player worlds only: the server is named the way the dev
            // bridge's "fakeserver" names it.
            Modules.devServer = new ServerData("Server", "beta-server.example", ServerData.Type.OTHER);
            mc.getConnection().handleSystemChat(new ClientboundSystemChatPacket(
                    Component.literal("Steve bought your Diamond Sword for $250"), false));
            Host.tick(1);
            assertTrue(SellPack.ahSes > ses, "auction money " + SellPack.ahSes);
            double before = SellPack.ahSes;   // a decimal comma with one digit after it
            mc.getConnection().handleSystemChat(new ClientboundSystemChatPacket(
                    Component.literal("Alex bought your Iron Pickaxe for $1,5k"), false));
            Host.tick(1);
            assertEquals(1500, SellPack.ahSes - before, 1e-6);
        } finally {
            Modules.devServer = server;
            SellPack.ahSes = ses;
            SellPack.ahAll = all;
            SellPack.sesMoney = money;
            SellPack.allMoney = allMoney;
            SellPack.lastSale = sold;
            SellPack.sesActiveMs = active;
            SellPack.EVENTS.subList(events, SellPack.EVENTS.size()).clear();
            restore(file, saved);
        }
    }

    /** Job 119: a line starting "@p" typed in the chat goes to the party, not to the server. */
    @Test
    void partyLineTypedInTheChatIsHeldBackFromTheServer() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        boolean supported = PartyApi.supported;
        String party = PartyApi.id;
        try {
            // As the backend's party fetch leaves them: parties supported, and in one.
            PartyApi.supported = true;
            PartyApi.id = "party";
            for (String line : List.of("@p on my way", "hello")) {
                UserInput.key(mc, GLFW.GLFW_KEY_T, 0);
                Host.tick(1);
                assertInstanceOf(ChatScreen.class, mc.screen);
                UserInput.type(mc, line);
                UserInput.key(mc, GLFW.GLFW_KEY_ENTER, 0);
            }
            assertEquals(List.of("hello"), mc.getConnection().getSentChat());
        } finally {
            PartyApi.supported = supported;
            PartyApi.id = party;
        }
    }

    /** Job 143: the server's message on the noway:lock channel turns a module off until it lifts it. */
    @Test
    void serverLockMessageTurnsAModuleOffUntilLifted() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        ClientPacketListener connection = mc.getConnection();
        try {
            connection.handleCustomPayload(new ClientboundCustomPayloadPacket(
                    new ServerLocks.LockPayload("{\"zoom\":\"no zoom here\"}")));
            assertEquals("no zoom here", Modules.blocked("zoom"));
            assertFalse(Modules.byId("zoom").active());
        } finally {
            connection.handleCustomPayload(new ClientboundCustomPayloadPacket(new ServerLocks.LockPayload("{}")));
        }
        assertNull(Modules.blocked("zoom"));
    }

    /** Jobs 84 (zoomout), 78-85 (the frame's camera): F5 puts the camera behind, the wheel pushes it out. */
    @Test
    void f5PutsTheCameraBehindAndZoomOutsWheelPushesItFarther() throws Exception {
        Minecraft mc = Host.start();
        LocalPlayer player = Host.joinWorld();
        Modules.Module zoomOut = Modules.byId("zoomout");
        boolean was = zoomOut.enabled;
        Camera camera = mc.gameRenderer.getMainCamera();
        try {
            zoomOut.enabled = true;
            mc.options.hideGui = true;   // F1: only the camera is looked at here, not the HUD
            UserInput.key(mc, GLFW.GLFW_KEY_F5, 0);
            Host.tick(1);
            Host.frame();
            assertEquals(4.0, camera.position().distanceTo(player.getEyePosition()), 1e-3);
            UserInput.scroll(mc, 0, 0, -3);   // toward the user: farther out
            for (int i = 0; i < 3; i++) {
                Thread.sleep(100);
                Host.frame();
            }
            assertTrue(camera.position().distanceTo(player.getEyePosition()) > 6, "camera at " + camera.position());
        } finally {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            Host.frame();   // Zoom Out lets go of its distance outside third person
            mc.options.hideGui = false;
            zoomOut.enabled = was;
        }
    }

    /** Job 23 (fps): the readout shows the frames of the last second. */
    @Test
    void fpsReadoutShowsTheFramesOfTheLastSecond() {
        Minecraft mc = Host.start();
        long end = System.currentTimeMillis() + 1100;
        while (System.currentTimeMillis() < end) Host.tick(1);
        Modules.Module fps = Modules.byId("fps");
        assertTrue(mc.getFps() > 0);
        assertEquals(mc.font.width(mc.getFps() + " FPS") + 10, fps.hud.size(mc, mc.font, fps)[0]);
    }
}
