// Stand-in for the game: only what the mod calls.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.List;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.GameType;

/** Entries of the server's player list, each new or changed: the player, its latency, its game mode, whether it is listed, its tab list name (null: its own). */
public record ClientboundPlayerInfoUpdatePacket(List<Entry> entries) implements Packet<ClientPacketListener> {
    /**
     * Unlike the game's entry, this one has no separate profile id and no chat session.
     */
    public record Entry(GameProfile profile, boolean listed, int latency, GameType gameMode, Component displayName) {}
}
