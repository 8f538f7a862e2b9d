/*
 * Sends chat through the game's own packet handler and moves the player out of a world and back
 * in, then reads the chat HUD's lines through a mixin accessor to check the mention ping and the
 * divider written into kept chat. Module flags and the sound manager are swapped for each test and
 * restored in finally.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrelix.client.mixin.ChatComponentAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.sounds.SoundEvents;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** The last loose parts, driven through the game's chat packet and its leaving and joining a world. */
class LooseJoinsTest {

    /** The newest line of the chat HUD. */
    private static String newest(Minecraft mc) {
        // Index 0 of the accessor's list is taken as the newest line; the tests only ever read
        // that top entry.
        return ((ChatComponentAccessor) mc.gui.getChat()).noway$all().get(0).content().getString();
    }

    @Test // job 46
    void mentionPingsOnYourNameFromAnotherPlayerOnly() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module mention = Modules.byId("mention");
        boolean was = mention.enabled;
        SoundManager sounds = mc.getSoundManager();
        List<SoundInstance> played = new ArrayList<>();
        // A SoundManager that records sounds instead of playing them, so the test can count and
        // identify what the mention triggered.
        mc.setSoundManager(new SoundManager() {
            @Override public void play(SoundInstance sound) { played.add(sound); }
        });
        try {
            mention.enabled = true;
            String me = mc.player.getName().getString();
            // A random sender id, so the line counts as coming from another player.
            mc.getConnection().handlePlayerChat(new ClientboundPlayerChatPacket(UUID.randomUUID(),
                    Component.literal("Alex"), Component.literal("hey " + me + ", come here")));
            // The » in front of the usual "<sender> text" line is the mention marker.
            assertEquals("\u00BB <Alex> hey " + me + ", come here", newest(mc));
            assertEquals(1, played.size());
            assertEquals(SoundEvents.NOTE_BLOCK_PLING.value().location(), played.get(0).getIdentifier());

            // The packet names you as its sender: your own line neither pings nor gets the marker.
            played.clear();
            mc.getConnection().handlePlayerChat(new ClientboundPlayerChatPacket(mc.player.getUUID(),
                    Component.literal(me), Component.literal("I am " + me)));
            assertEquals("<" + me + "> I am " + me, newest(mc));
            assertTrue(played.isEmpty());
        } finally {
            mention.enabled = was;
            mc.setSoundManager(sounds);
        }
    }

    @Test // job 51
    void keptChatGetsTheServerDividerOnTheNextJoin() {
        Minecraft mc = Host.start();
        Host.joinWorld();
        Modules.Module history = Modules.byId("chathistory");
        boolean was = history.enabled, keep = history.flag("keep");
        try {
            history.enabled = true;
            history.o.flags.put("keep", true);
            mc.gui.getChat().addClientSystemMessage(Component.literal("before leaving"));
            Host.joinWorld(); // leaves the world first, then joins again
            List<String> lines = new ArrayList<>();
            ((ChatComponentAccessor) mc.gui.getChat()).noway$all().forEach(m -> lines.add(m.content().getString()));
            // Index 1 holds the line added before leaving; the divider sits above it at index 0.
            assertEquals("before leaving", lines.get(1));
            // Only the divider's start is checked, up to the name of the world left; the rest of
            // the line may vary.
            assertTrue(lines.get(0).startsWith("── left Singleplayer · "), lines.get(0));

            // Without "Keep when leaving" the chat is cleared as the world is left, and no divider goes in.
            history.o.flags.put("keep", false);
            Host.joinWorld();
            // With keep off the list is empty after the rejoin: the old line and the earlier
            // divider are gone as well.
            assertTrue(((ChatComponentAccessor) mc.gui.getChat()).noway$all().isEmpty());
        } finally {
            history.enabled = was;
            history.o.flags.put("keep", keep);
        }
    }
}
