// Stand-in for the game: only what the mod calls.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component playerPrefix = Component.empty();
    private Component playerSuffix = Component.empty();
    private ChatFormatting color = ChatFormatting.RESET;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public Set<String> getPlayers() { return players; }

    public Component getPlayerPrefix() { return playerPrefix; }

    public void setPlayerPrefix(Component c) { this.playerPrefix = c; }

    public Component getPlayerSuffix() { return playerSuffix; }

    public void setPlayerSuffix(Component c) { this.playerSuffix = c; }

    public ChatFormatting getColor() { return color; }

    public void setColor(ChatFormatting c) { this.color = c; }

    /** The name with the team's prefix and suffix, or the plain name for no team. */
    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
        MutableComponent out = Component.empty();
        if (team == null) return out.append(name);
        return out.append(team.playerPrefix).append(name).append(team.playerSuffix);
    }
}
