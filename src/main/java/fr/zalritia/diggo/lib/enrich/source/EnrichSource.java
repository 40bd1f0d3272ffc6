package fr.zalritia.diggo.lib.enrich.source;

import fr.zalritia.diggo.lib.model.Track;

import java.util.List;
import java.util.Locale;

/**
 * A source of candidate metadata for a track (a catalog such as Deezer or Discogs, the local
 * filename patterns, an audio analyzer …). Plugins publish theirs through
 * {@code ExternalProvider.enrich}.
 */
public interface EnrichSource {

    /** Display name, e.g. "Deezer". */
    String name();

    /** Icon CSS classes or icon path shown next to the source's results. */
    String iconClass();

    /** Brand colour of the source (CSS colour), or {@code null} when it has none. */
    default String iconColor() {
        return null;
    }

    /**
     * Stable id under which the source is configured and selected. Defaults to the display name
     * in lower case.
     */
    default String settingsId() {
        // Locale.ROOT keeps the id independent of the default locale, which matters for letters
        // such as 'I'. Renaming a source changes its id unless this is overridden.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Link to a result on the source, or {@code null} when the source has no result pages. */
    default String pageUrl(String externalId) {
        return null;
    }

    /**
     * Whether every candidate is kept in the source's own order, instead of being ranked and cut
     * down by the candidate matcher.
     */
    default boolean keepAllCandidates() {
        return false;
    }

    /** Drops what the source cached for this track; returns the number of entries removed. */
    default int clearCacheForTrack(Track track) {
        // The default is for sources with no cache: nothing is removed.
        return 0;
    }

    /**
     * Searches candidates for the track. Failures are the source's to log; an empty list means
     * nothing was found.
     */
    List<EnrichCandidate> search(Track track);
}
