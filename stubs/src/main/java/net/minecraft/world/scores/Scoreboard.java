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
    private final Map<String, Map<Objective, Score>> scores = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displays = new EnumMap<>(DisplaySlot.class);
    private final Map<String, PlayerTeam> teamByPlayer = new HashMap<>();
    private final Map<String, Objective> objectives = new HashMap<>();

    /** Adds an objective by its name, as the server's objective packet does; a name is taken once. */
    public Objective addObjective(String name, Component displayName, NumberFormat numberFormat) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("objective " + name + " exists already");
        Objective o = new Objective(name, displayName, numberFormat);
        objectives.put(name, o);
        return o;
    }

    /** Shows the objective in the display slot; null empties the slot. */
    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displays.remove(slot);
        else displays.put(slot, objective);
    }

    /** The holder's score in the objective, a new one at 0 if it has none yet. */
    public Score getOrCreatePlayerScore(ScoreHolder holder, Objective o) {
        // Gives the Score itself and tells no listener of changes, unlike Minecraft, which returns
        // a ScoreAccess that reports each change to the scoreboard.
        return scores.computeIfAbsent(holder.getScoreboardName(), k -> new HashMap<>()).computeIfAbsent(o, k -> new Score());
    }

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

    /**
     * Always null here, as no code fills teamByPlayer; Minecraft's Scoreboard fills it through
     * addPlayerToTeam.
     */
    public PlayerTeam getPlayersTeam(String player) { return teamByPlayer.get(player); }
}
