// Stand-in for the game: only what the mod calls.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Objectives, the scores held in them, teams and which objective each display slot shows. */
public class Scoreboard {
    private final Map<String, Map<Objective, Score>> scores = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displays = new EnumMap<>(DisplaySlot.class);
    private final Map<String, PlayerTeam> teamByPlayer = new HashMap<>();

    public Objective getDisplayObjective(DisplaySlot slot) { return displays.get(slot); }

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

    public PlayerTeam getPlayersTeam(String player) { return teamByPlayer.get(player); }
}
