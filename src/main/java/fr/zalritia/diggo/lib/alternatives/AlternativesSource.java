package fr.zalritia.diggo.lib.alternatives;

import fr.zalritia.diggo.lib.model.Track;

import java.util.function.BooleanSupplier;

/**
 * Source provider that can search alternatives for a selected track.
 */
public interface AlternativesSource {

    /**
     * The provider identifier (e.g. {@code "spotify"}, {@code "itunes"},
     * {@code "deezer"}, {@code "youtube"}, {@code "soundcloud"},
     * {@code "bandcamp"}).
     *
     * @return stable provider identifier.
     */
    String id();

    /**
     * Searches the source for alternatives matching the library track.
     *
     * @param track the track to look up.
     * @return the outcome of the search.
     */
    AlternativesResult search(Track track);

    /**
     * Cooperatively-cancellable variant of {@link #search(Track)}. The default
     * ignores the cancel flag and delegates to {@link #search(Track)}.
     *
     * @param track     the track to look up.
     * @param cancelled callback telling whether the search has been cancelled.
     * @return the outcome of the search.
     */
    default AlternativesResult search(Track track, BooleanSupplier cancelled) {
        // The cancelled flag is ignored here; an override must poll it itself to stop early.
        return search(track);
    }

    /**
     * Cooperatively-cancellable <em>text</em> search: free-text query rather than a
     * fielded track. The default reports an error.
     *
     * @param query     the free-text query.
     * @param cancelled callback telling whether the search has been cancelled.
     * @return the candidate alternatives found, or an error result.
     */
    default AlternativesResult searchText(String query, BooleanSupplier cancelled) {
        // This reports an error result instead of throwing, so callers can treat unsupported text
        // search like any failed search.
        return AlternativesResult.error("text search unsupported");
    }
}
