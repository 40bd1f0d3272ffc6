package fr.zalritia.diggo.lib.library;

import java.util.List;

/**
 * Roots of all loaded providers, for showing all of them on one sidebar.
 */
public record PlaylistForest(List<PlaylistRoot> roots) {
    /** @param roots one tree per library */
    public PlaylistForest {
        // Copies into an unmodifiable list; a null roots list throws NullPointerException here.
        roots = List.copyOf(roots);
    }
}
