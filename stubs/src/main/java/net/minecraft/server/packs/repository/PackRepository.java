// Stand-in for the game: only what the mod calls.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The packs found by its sources, and which of them are selected (in order). */
public class PackRepository {
    private final List<RepositorySource> sources;
    private Map<String, Pack> available = new TreeMap<>();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(RepositorySource... sources) {
        this.sources = List.of(sources);
    }

    /** Finds the packs again; selected packs that are gone are dropped. */
    public void reload() {
        Map<String, Pack> found = new TreeMap<>();
        for (RepositorySource s : sources) s.loadPacks(p -> found.put(p.getId(), p));
        available = found;
        selected.removeIf(id -> !available.containsKey(id));
    }

    public Collection<String> getAvailableIds() {
        return List.copyOf(available.keySet());
    }

    public boolean isAvailable(String id) {
        return available.containsKey(id);
    }

    /** Selects these ids, in this order; unknown ids are ignored. */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) {
            // Required packs are not added on their own here, unlike the game, which keeps them
            // selected.
            if (available.containsKey(id) && !selected.contains(id)) selected.add(id);
        }
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }
}
