// Stand-in for the game: only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;

/**
 * The client side of the connection: the online player list, and everything sent to the server
 * (packets, chat lines and commands are recorded in order).
 */
public class ClientPacketListener {
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final List<Packet<?>> sentPackets = new ArrayList<>();
    private final List<String> sentChat = new ArrayList<>();
    private final List<String> sentCommands = new ArrayList<>();

    /** A connection for the given local player; serverData is null in singleplayer. */
    public ClientPacketListener(GameProfile localGameProfile, ServerData serverData) {
        this.localGameProfile = localGameProfile;
    }

    public GameProfile getLocalGameProfile() { return localGameProfile; }

    // player list

    public Collection<PlayerInfo> getOnlinePlayers() { return Collections.unmodifiableCollection(playerInfoMap.values()); }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        List<PlayerInfo> out = new ArrayList<>();
        for (PlayerInfo p : playerInfoMap.values()) if (p.isListed()) out.add(p);
        return out;
    }

    public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }

    public PlayerInfo getPlayerInfoIgnoreCase(String name) {
        String want = name.toLowerCase(Locale.ROOT);
        for (PlayerInfo p : playerInfoMap.values())
            if (p.getProfile().name().toLowerCase(Locale.ROOT).equals(want)) return p;
        return null;
    }

    // sending

    public void send(Packet<?> packet) { sentPackets.add(packet); }

    /** A chat line goes out unless a listener of Fabric API's ALLOW_CHAT holds it back. */
    public void sendChat(String message) {
        // Here an allowed line is only recorded, while the game signs it and sends a chat packet
        // to the server.
        if (ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(message)) sentChat.add(message);
    }

    /**
     * The command is only recorded here, while the game sends a command packet to the server.
     */
    public void sendCommand(String command) { sentCommands.add(command); }

    /** The chat lines sent so far, oldest first. */
    public List<String> getSentChat() { return Collections.unmodifiableList(sentChat); }

    // received packets

    public void handleSetTime(ClientboundSetTimePacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.level != null) mc.level.setGameTime(packet.gameTime());
    }

    /** The server's player list: a new player gets an entry, a known one takes the entry's values. */
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        for (ClientboundPlayerInfoUpdatePacket.Entry e : packet.entries()) {
            // This stub sets every field from every entry. The game adds a player only on the
            // ADD_PLAYER action and updates just the fields that the packet's actions name.
            PlayerInfo info = playerInfoMap.computeIfAbsent(e.profile().id(), id -> new PlayerInfo(e.profile()));
            info.setLatency(e.latency());
            info.setGameMode(e.gameMode());
            info.setListed(e.listed());
            info.setTabListDisplayName(e.displayName());
        }
    }

    /** A player's message lands in the chat as "<name> text". */
    public void handlePlayerChat(ClientboundPlayerChatPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.gui != null) {
            // The line is built here as "<name> text". The game hands the message to its chat
            // listener, which checks the signature and applies the chat type's decoration.
            mc.gui.getChat().addMessage(Component.literal("<").append(packet.senderName()).append("> ").append(packet.content()),
                    null, GuiMessageSource.PLAYER, null);
        }
    }

    /** A server message: Fabric API's GAME event hears it, then it lands above the hotbar (overlay) or in the chat. */
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(packet.content(), packet.overlay());
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.gui == null) return;
        if (packet.overlay()) mc.gui.setOverlayMessage(packet.content(), false);
        else mc.gui.getChat().addMessage(packet.content(), null, null, null);
    }

    /** A payload on a mod's channel goes to the receiver registered for its type, through Fabric API. */
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        ClientPlayNetworking.receive(packet.payload());
    }

    public void handleSetActionBarText(ClientboundSetActionBarTextPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.gui != null) mc.gui.setOverlayMessage(packet.text(), false);
    }
}
