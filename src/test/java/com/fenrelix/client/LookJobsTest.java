/*
 * Exercises the player's look inside a joined world through simulated keys, clicks and ticks: the
 * emote wheel and its playback, the size key that depends on the tiny emote, the own cape file and
 * other players' capes, and the slowed own swing. All tests share one Host game, so each saves
 * what it changes on static state (module flags and choices, the current emote, the cape file) and
 * puts it back in finally. Several checks depend on wall-clock time, with sleeps and bounded polls
 * sized to the periods the tests name.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.Host;

/** The player's look (JOBS.md "Player look, emotes and cosmetics") as a user reaches it in a world. */
class LookJobsTest {

    @Test // job 103: the wheel's drawing stops at a blank; picking a wedge and the playback run
    void emoteKeyOpensTheWheelWhoseWedgePlaysTheEmoteUntilTheUserWalks() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        try {
            // X opens the emote wheel; one tick lets the game act on the key before the screen is
            // checked.
            UserInput.key(mc, GLFW.GLFW_KEY_X, 0);
            Host.tick(1);
            assertInstanceOf(EmoteWheelScreen.class, mc.screen);
            // The free wave is the first emote of the layout: the wedge at the top of the ring.
            UserInput.click(mc, mc.screen.width / 2.0, mc.screen.height / 2.0 - 60);
            assertNull(mc.screen);
            assertEquals("wave", Emotes.current.id);
            assertTrue(Emotes.sample(), "the pose of the running clip");

            // W is a movement key and must end the emote within one tick; it is released in
            // finally so a held key cannot leak into later tests.
            UserInput.press(mc, GLFW.GLFW_KEY_W, 0);
            Host.tick(1);
            assertNull(Emotes.current);
        } finally {
            UserInput.release(mc, GLFW.GLFW_KEY_W, 0);
            // Stopped in finally in case an assertion failed while the emote was still running.
            Emotes.stop();
            mc.setScreen(null);
        }
    }

    @Test // job 104
    void sizeKeyShrinksTheTinyAvatarFurtherAndDoesNothingWithoutIt() throws InterruptedException {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module size = Modules.byId("sizeswitch");
        // The module's enabled state before the test, put back in finally.
        boolean was = size.enabled;
        try {
            size.enabled = true;
            // Without the tiny emote the key does nothing (else the press below would give the big step).
            UserInput.press(mc, GLFW.GLFW_KEY_F7, 0);
            Host.tick(1);
            UserInput.release(mc, GLFW.GLFW_KEY_F7, 0);
            Host.tick(1);

            Emotes.play(Emotes.byId(Emotes.TOGGLE_TINY));   // the tiny emote, as the wheel plays it
            UserInput.press(mc, GLFW.GLFW_KEY_F7, 0);
            Host.tick(1);
            UserInput.release(mc, GLFW.GLFW_KEY_F7, 0);
            Host.tick(1);
            Thread.sleep(500);   // the ease takes 0.45 s
            assertTrue(SizeCobweb.active());   // the small step
            // The test expects the small step's scale to be 0.5 once the ease has finished.
            assertEquals(0.5f, SizeCobweb.scale(), 1e-4f);
        } finally {
            size.enabled = was;
            // Bit 2 of the toggle mask set means the tiny toggle is still on, and the test plays
            // the tiny emote once more to undo it, so the next test starts at full size.
            if ((Emotes.toggleMask() & 2) != 0) Emotes.play(Emotes.byId(Emotes.TOGGLE_TINY));
            Thread.sleep(500);   // back to full size before the next test draws the player
        }
    }

    // job 111: the own cape file (its frames animate) and other players' capes;
    // job 122: the cape part of the presence sync, from where NowayNet hands it on
    @Test
    void ownCapeFileIsWornFrameByFrameAndAnotherPlayersCapeGoesByTheirId() throws Exception {
        LocalPlayer player = Host.joinWorld();
        Path file = FabricLoader.getInstance().getConfigDir().resolve("noway-cape.png");
        // A fixed id, so the setOther calls and the getSkin lookup below refer to the same player.
        UUID alexId = UUID.fromString("00000000-0000-0000-0000-00000000a1e0");
        // This player is only built, never added to the level; only its skin lookup is used.
        AbstractClientPlayer alex = new AbstractClientPlayer(Minecraft.getInstance().level, new GameProfile(alexId, "Alex"));
        byte[] png = capeSheet();
        try {
            Files.write(file, png);
            // The file is looked at every 2 s; two 64 x 32 frames take turns every 83 ms.
            Set<String> frames = new HashSet<>();
            // Polls for up to 3 s, enough for one 2 s file check plus several frame changes, and
            // collects each distinct frame it sees.
            long end = System.currentTimeMillis() + 3000;
            while (frames.size() < 2 && System.currentTimeMillis() < end) {
                ClientAsset.Texture cape = player.getSkin().cape();
                // Rewrites "cape_<digits>_" to "frame ", so whatever number sits between cape_ and
                // _ drops out; a path ending "cape_7_1", for example, becomes "frame 1".
                if (cape != null) frames.add(cape.texturePath().getPath().replaceAll("cape_\\d+_", "frame "));
                Thread.sleep(20);
            }
            assertEquals(Set.of("frame 0", "frame 1"), frames);

            assertNull(alex.getSkin().cape());
            // The third argument rises from 1 here to 2 below; passing null bytes with 2 leaves
            // the other player without a cape again.
            CapeStore.setOther(alexId, png, 1);   // as the presence sync hands it on
            assertTrue(CapeStore.isNoway(alex.getSkin().cape().texturePath()));
            CapeStore.setOther(alexId, null, 2);
            assertNull(alex.getSkin().cape());
        } finally {
            Files.deleteIfExists(file);
            // Waits up to 3 s for the next file check to notice the deleted file, so the next test
            // does not start with the cape still worn.
            long end = System.currentTimeMillis() + 3000;   // gone at the next look
            while (player.getSkin().cape() != null && System.currentTimeMillis() < end) Thread.sleep(50);
        }
    }

    @Test // job 114
    void swingAnimationStretchesTheOwnSwingOnly() {
        LocalPlayer player = Host.joinWorld();
        Modules.Module m = Modules.byId("swinganim");
        boolean was = m.enabled;
        // The current Style choice, put back in finally.
        int style = m.choice("Style");
        try {
            m.enabled = true;
            m.o.choices.put("Style", 2);   // Slow: twice the game's 6 ticks
            player.swing(InteractionHand.MAIN_HAND);
            // The swing is still running after 12 ticks and has ended after the 13th, which
            // matches a 12-tick swing; the game's 6-tick swing would already have ended.
            Host.tick(12);
            assertTrue(player.swinging);
            Host.tick(1);
            assertFalse(player.swinging);
            // Other entities keep the game's length.
            assertEquals(6, new AbstractClientPlayer(Minecraft.getInstance().level, new GameProfile(UUID.randomUUID(), "Alex"))
                    .getCurrentSwingDuration());

            m.enabled = false;
            player.swing(InteractionHand.MAIN_HAND);
            // With the module off, 7 ticks are enough for the game's 6-tick swing to finish.
            Host.tick(7);
            assertFalse(player.swinging);
        } finally {
            m.enabled = was;
            m.o.choices.put("Style", style);
        }
    }

    /** A cape sheet of two frames, 64 x 32 each, one above the other. */
    private static byte[] capeSheet() throws Exception {
        // 64 x 64 ARGB: the top 32 rows in one opaque colour and the bottom 32 rows in another, so
        // the two frames can be told apart.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, y < 32 ? 0xFFFF0000 : 0xFF0000FF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
