package fr.zalritia.diggo.core;

import java.util.Locale;
import java.util.Optional;

/**
 * The Settings &gt; Preferences manager groups: the user's persisted "no" / "later"
 * decisions, gathered in a single place. Backs the Preferences page.
 *
 * <p>Each group exposes its count and its clear ("do over") by delegating to
 * the existing stores / decisions (see {@link #count()} / {@link #clear()}),
 * never an ad-hoc file.
 */
public enum UserDecision {

    /** Alternative source: dismissed proposals ({@link AlternativeDismissalStore}). */
    ALTERNATIVES,
    /** Artists Explorer: dismissed pins ({@link ArtistDismissalStore}). */
    ARTISTS,
    /** Duplicates: dismissed groups ({@link DuplicateDismissalStore}). */
    DUPLICATES,
    /** Genres: dismissed pins ({@link GenreDismissalStore}). */
    GENRES,
    /** Enrichment (Deezer): "low-bitrate confirmed / later" decisions
     *  ({@link LowBitrateDeezerDismissalStore}). */
    LOW_BITRATE_DEEZER,
    /** Normalize &gt; Rename (proposals): offer decisions
     *  ({@link RenameOfferDecisions}). */
    RENAME_OFFERS;

    /** The group's number of persisted decisions. */
    public int count() {
        // Each group reads from its own store, so adding a constant needs a matching case here and
        // in clear().
        return switch (this) {
            case ALTERNATIVES -> AlternativeDismissalStore.get().size();
            case ARTISTS -> ArtistDismissalStore.get().size();
            case DUPLICATES -> DuplicateDismissalStore.get().size();
            case GENRES -> GenreDismissalStore.get().size();
            case LOW_BITRATE_DEEZER -> LowBitrateDeezerDismissalStore.get().size();
            case RENAME_OFFERS -> RenameOfferDecisions.get().size();
        };
    }

    /** Resets the group (the user's "do over", per context). */
    public void clear() {
        switch (this) {
            case ALTERNATIVES -> AlternativeDismissalStore.get().clear();
            case ARTISTS -> ArtistDismissalStore.get().clear();
            case DUPLICATES -> DuplicateDismissalStore.get().clear();
            case GENRES -> GenreDismissalStore.get().clear();
            case LOW_BITRATE_DEEZER -> LowBitrateDeezerDismissalStore.get().clear();
            case RENAME_OFFERS -> RenameOfferDecisions.get().clear();
        }
    }

    /** The dash-case URL segment ({@code low-bitrate-deezer}). */
    public String urlKey() {
        // Derived from the constant name, so renaming a constant changes its URL segment.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** Resolves a URL segment back to its decision group ({@link Optional#empty()} if unknown). */
    public static Optional<UserDecision> fromUrlKey(String urlKey) {
        if (urlKey == null) {
            return Optional.empty();
        }
        // Matching is exact and case-sensitive against urlKey(), so "Genres" resolves to nothing.
        for (UserDecision decision : values()) {
            if (decision.urlKey().equals(urlKey)) {
                return Optional.of(decision);
            }
        }
        return Optional.empty();
    }
}
