// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens.packs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.server.packs.repository.PackRepository;

/**
 * The two sides of the pack screen, by pack id: selected (top first) and not selected. Moving a
 * pack tells onListChanged; commit() writes the selection to the repository and hands it to output.
 */
public class PackSelectionModel {
    /**
     * Entries here hold only pack ids, with no title, description, icon, compatibility or moving
     * up and down, all of which the game's model gives.
     */
    private final Runnable onListChanged;
    private final PackRepository repository;
    private final Consumer<PackRepository> output;
    private final List<String> selected;
    private final List<String> unselected;

    public PackSelectionModel(Runnable onListChanged, PackRepository repository, Consumer<PackRepository> output) {
        this.onListChanged = onListChanged;
        this.repository = repository;
        this.output = output;
        this.selected = new ArrayList<>(repository.getSelectedIds());
        this.unselected = new ArrayList<>(repository.getAvailableIds());
        this.unselected.removeAll(selected);
    }

    public Stream<Entry> getUnselected() {
        return List.copyOf(unselected).stream().map(EntryBase::new);
    }

    public Stream<Entry> getSelected() {
        return List.copyOf(selected).stream().map(EntryBase::new);
    }

    public void commit() {
        repository.setSelected(selected);
        output.accept(repository);
    }

    /** One pack as the screen shows it. */
    public interface Entry {
        String getId();

        boolean isSelected();

        void select();

        void unselect();
    }

    /** A pack of this model: selecting moves it to the top of the selected side, unselecting back. */
    public class EntryBase implements Entry {
        private final String id;

        public EntryBase(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public boolean isSelected() {
            return selected.contains(id);
        }

        @Override
        public void select() {
            if (!unselected.remove(id)) return;
            selected.add(0, id);
            onListChanged.run();
        }

        @Override
        public void unselect() {
            if (!selected.remove(id)) return;
            unselected.add(id);
            onListChanged.run();
        }
    }
}
