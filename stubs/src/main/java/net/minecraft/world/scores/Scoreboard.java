// Stand-in for the game: only what the mod calls.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

/** Objectives, the scores held in them, teams and which objective each display slot shows. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displays = new EnumMap<>(DisplaySlot.class);
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamByPlayer = new HashMap<>();

    public Objective addObjective(String name, Component displayName, NumberFormat numberFormat) {
        Objective o = new Objective(name, displayName, numberFormat);
        objectives.put(name, o);
        return o;
    }

    public void setDisplayObjective(DisplaySlot slot, Objective o) {
        if (o == null) displays.remove(slot); else displays.put(slot, o);
    }

    public Objective getDisplayObjective(DisplaySlot slot) { return displays.get(slot); }

    public Score getOrCreatePlayerScore(ScoreHolder holder, Objective o) {
        return scores.computeIfAbsent(holder.getScoreboardName(), k -> new LinkedHashMap<>())
                .computeIfAbsent(o, k -> new Score());
    }

    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective o) {
        Map<Objective, Score> m = scores.get(holder.getScoreboardName());
        return m == null ? null : m.get(o);
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective o) {
        List<PlayerScoreEntry> out = new ArrayList<>();
        for (Map.Entry<String, Map<Objective, Score>> e : scores.entrySet()) {
            Score s = e.getValue().get(o);
            if (s != null) out.add(new PlayerScoreEntry(e.getKey(), s.value(), s.display(), s.numberFormat()));
        }
        return out;
    }

    public PlayerTeam addPlayerTeam(String name) {
        PlayerTeam t = new PlayerTeam(name);
        teams.put(name, t);
        return t;
    }

    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam old = teamByPlayer.put(player, team);
        if (old != null) old.getPlayers().remove(player);
        team.getPlayers().add(player);
        return true;
    }

    public PlayerTeam getPlayersTeam(String player) { return teamByPlayer.get(player); }
}
