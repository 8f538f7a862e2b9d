// Stand-in for the game: only what the mod calls.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();
    private ChatFormatting color = ChatFormatting.RESET;

    public PlayerTeam(String name) {
    }

    public Component getPlayerPrefix() { return playerPrefix; }

    public Component getPlayerSuffix() { return playerSuffix; }

    public ChatFormatting getColor() { return color; }

    /** The name with the team's prefix and suffix, or the plain name for no team. */
    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
        MutableComponent out = Component.empty();
        if (team == null) return out.append(name);
        // No colour is applied; Minecraft styles the result with the team colour unless it is
        // RESET.
        return out.append(team.playerPrefix).append(name).append(team.playerSuffix);
    }
}
