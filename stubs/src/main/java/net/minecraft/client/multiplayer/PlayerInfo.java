// Stand-in for the game: only what the mod calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.GameType;

/** One entry of the online player (tab) list. */
public class PlayerInfo {
    private final GameProfile profile;
    /**
     * Never assigned in this stub, so getSkin always gives the default skin for the UUID, unlike
     * the game, where the entry supplies the player's own skin once it has been looked up.
     */
    private PlayerSkin skin;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;
    private Component tabListDisplayName;
    private boolean listed = true;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() { return profile; }

    /** The skin sent for this player, else the default skin for its UUID. */
    public PlayerSkin getSkin() { return skin != null ? skin : DefaultPlayerSkin.get(profile.id()); }
    public GameType getGameMode() { return gameMode; }
    public int getLatency() { return latency; }
    public Component getTabListDisplayName() { return tabListDisplayName; }
    public boolean isListed() { return listed; }

    void setLatency(int latency) { this.latency = latency; }
    void setGameMode(GameType gameMode) { this.gameMode = gameMode; }
    void setListed(boolean listed) { this.listed = listed; }
    void setTabListDisplayName(Component name) { this.tabListDisplayName = name; }
}
