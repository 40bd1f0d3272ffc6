package fr.zalritia.diggo.lib.metadata;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Diff d'appartenance aux playlists : ids à ajouter et ids à retirer.
 */
public record PlaylistDelta(Set<String> add, Set<String> remove) {

    /** Aucun diff de playlists. */
    public static final PlaylistDelta NONE = new PlaylistDelta(Set.of(), Set.of());

    public PlaylistDelta {
        // Both sets are copied before the overlap check, so null inputs become empty sets and
        // blank ids are rejected first.
        add = copy(add, "add");
        remove = copy(remove, "remove");
        // Un id ne peut être à la fois ajouté et retiré.
        for (String id : add) {
            // The same id cannot appear in both add and remove. Such an id throws instead of
            // having one side silently win.
            if (remove.contains(id)) {
                throw new IllegalArgumentException("Playlist id in both add and remove: " + id);
            }
        }
    }

    private static Set<String> copy(Set<String> source, String name) {
        // LinkedHashSet keeps the caller's order and drops duplicate ids.
        Set<String> copied = new LinkedHashSet<>();
        if (source != null) {
            for (String id : source) {
                if (id == null || id.isBlank()) {
                    throw new IllegalArgumentException(name + " must not contain a blank playlist id");
                }
                copied.add(id);
            }
        }
        // The wrapper is unmodifiable, so the record stays unchanged after construction.
        return Collections.unmodifiableSet(copied);
    }

    /** {@code true} quand le diff est vide dans les deux sens. */
    public boolean isEmpty() {
        return add.isEmpty() && remove.isEmpty();
    }
}
