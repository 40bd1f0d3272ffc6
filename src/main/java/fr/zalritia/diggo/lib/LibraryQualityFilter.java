package fr.zalritia.diggo.lib;

import java.util.Set;

/** Predicate selectors for the library quality filter. */
public sealed interface LibraryQualityFilter {
    /**
     * Each marker record carries no state; callers tell the selectors apart by type.
     */
    record MissingGenre() implements LibraryQualityFilter {}

    record MissingArtist() implements LibraryQualityFilter {}

    record MissingBpm() implements LibraryQualityFilter {}

    record MissingFile() implements LibraryQualityFilter {}

    /** Keep only tracks whose ID is in this set. */
    record CollisionIds(Set<String> ids) implements LibraryQualityFilter {}
}
