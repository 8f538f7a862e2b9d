/*
 * Runs one presence round trip between the client and a local friends backend. The backend listens
 * on the port named by the noway.friendsApi system property, and the game starts and joins a
 * world. A second backend user then announces a style and appears as a listed player. The test
 * waits for the client's polled answer and checks the tab-list padding, the drawn logo texture and
 * the name-tag glyph. Last, it asks the backend whether this client's own hello arrived. The
 * try-with-resources keeps the backend up for the whole test and closes it afterwards.
 */
package com.fenrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.backend.FriendsBackend;
import standin.host.Host;

/**
 * Job 122, the No Way presence. NowayNet reads the backend's address once, when it loads at the
 * first start, so this class runs in a JVM of its own (the pom's "presence" execution) whose
 * noway.friendsApi names a port no other test uses; the stand-in backend is started there before
 * the game. Its schedule (hello at 5 s, who at 6 s) sets the wait.
 */
@Tag("presence")
class PresenceJobsTest {

    @Test // job 122: logo marks (tab list, name tag), Plus, styles, own hello
    void aListedModUserGetsTheMarkAndStyleAndTheOwnHelloReachesTheBackend() throws Exception {
        // The backend must listen on exactly the port the client was configured with, so the port
        // is read back from the same property rather than chosen here.
        int port = URI.create(System.getProperty("noway.friendsApi")).getPort();
        try (FriendsBackend be = FriendsBackend.start(port)) {
            Minecraft mc = Host.start();
            Host.joinWorld();
            // Alex, a second client of the backend with Plus and a name effect, joins the server.
            String token = FriendsApiTest.login(be, "Alex");
            // The second user announces itself with the out flag set and the wave effect; these
            // are the values that uses, hasOut and OutStyle are expected to report below.
            FriendsApiTest.call(be, token, "POST", "/api/mod/hello", "{\"out\":true,\"style\":{\"fx\":\"wave\"}}");
            // nameUUIDFromBytes gives a fixed name-based UUID, so the same name yields the same id
            // on every run.
            UUID id = UUID.nameUUIDFromBytes("Alex".getBytes(StandardCharsets.UTF_8));
            AbstractClientPlayer alex = new AbstractClientPlayer(mc.level, new GameProfile(id, "Alex"));
            alex.snapTo(3.5, 65, 0.5, 0f, 0f);
            mc.level.addEntity(alex);
            // Feeds the client a player-info update a server would send, which gives the player a
            // tab-list row that getPlayerInfo can find below.
            mc.getConnection().handlePlayerInfoUpdate(new ClientboundPlayerInfoUpdatePacket(List.of(
                    new ClientboundPlayerInfoUpdatePacket.Entry(alex.getGameProfile(), true, 40, GameType.SURVIVAL, null))));

            FriendsApiTest.until(() -> OutStyle.of(id) != null); // the last of who's answer to land
            assertTrue(NowayNet.uses(id));
            assertTrue(NowayNet.hasOut(id));
            assertEquals("wave", OutStyle.of(id).fx);
            PlayerInfo row = mc.getConnection().getPlayerInfo(id);
            assertEquals("    Alex", mc.gui.getTabList().getNameForDisplay(row).getString()); // room for the mark
            // Holding Tab makes the next frame draw the player list; the finally releases it so a
            // failed assertion does not leave the key down for later tests.
            UserInput.press(mc, GLFW.GLFW_KEY_TAB, 0);
            try {
                // The texture's file name carries the rounded GUI scale, so a scale of 2 expects
                // out_2.png; the expected identifier follows the window's current scale.
                int s = Math.round(mc.getWindow().getGuiScale());
                assertTrue(textures(Host.frame()).contains(Identifier.fromNamespaceAndPath("noway", "textures/gui/out_" + s + ".png")));
            } finally {
                UserInput.release(mc, GLFW.GLFW_KEY_TAB, 0);
            }
            // Builds a fresh name-tag render state for the player at partial tick 1 and takes the
            // tag's first character, where the logo glyph is expected.
            char glyph = new AvatarRenderer(false).createRenderState(alex, 1f).nameTag.getString().charAt(0);
            // The range leaves out U+E000 itself and accepts U+E001 through U+E020, so a static
            // logo would fail this check.
            assertTrue(glyph > 0xE000 && glyph <= 0xE020, "the animated Plus logo leads Alex's name tag");

            // The own hello: the backend lists this player as a mod user, with the own style.
            FriendsApiTest.until(() -> NowayNet.uses(mc.player.getUUID()));
            // Asks the backend directly, with no token. The reply's n array names the mod users
            // among the ids asked for, and its s object holds a style keyed by each id.
            JsonObject who = FriendsApiTest.call(be, null, "GET", "/api/mod/who?u=" + FriendsApi.me(), null);
            assertEquals(FriendsApi.me(), who.getAsJsonArray("n").get(0).getAsString());
            assertTrue(who.getAsJsonObject("s").has(FriendsApi.me()));
        }
    }

    /**
     * Collects the texture of every blit element in a captured GUI frame, across all traversal
     * ranges, so the test can ask whether a texture was drawn anywhere in it.
     */
    private static List<Identifier> textures(GuiRenderState frame) {
        List<Identifier> out = new ArrayList<>();
        frame.forEachElement(e -> { if (e instanceof BlitRenderState b) out.add(b.texture()); },
                GuiRenderState.TraverseRange.ALL);
        return out;
    }
}
