package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.genre.GenreMappingEntry;

import java.util.Set;

/**
 * One contribution submitted to the genre mapping.
 *
 * <p>{@code previousSources} is non-null for an edition that may <strong>move</strong>
 * the entry between source sets; {@code null} means no previous sources.</p>
 */
public record GenreMappingEdit(String source, String diggo, Set<String> sources, Set<String> previousSources) {

    /** Canonical form: trimmed strings, normalized source sets. */
    public GenreMappingEdit {
        // Null becomes empty so downstream code never has to check for null strings.
        source = source == null ? "" : source.trim();
        diggo = diggo == null ? "" : diggo.trim();
        sources = GenreMappingEntry.normalizeSources(sources);
        // Null is kept distinct from an empty set: null means no move, empty is a real previous
        // set.
        previousSources = previousSources == null ? null : GenreMappingEntry.normalizeSources(previousSources);
    }

    /** {@code true} when {@code previousSources} is set and differs from {@code sources}. */
    public boolean isMove() {
        // Compared after normalization, so sets differing only in form do not count as a move.
        return previousSources != null && !previousSources.equals(sources);
    }
}
