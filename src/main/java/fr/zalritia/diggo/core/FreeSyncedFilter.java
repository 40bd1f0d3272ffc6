package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.Track;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Pure logic of the {@code synced=free} filter: keeps only the tracks of a selection
 * whose ids are in a given set of free-marked track ids. No framework, no I/O, no
 * static state.
 */
public final class FreeSyncedFilter {

    /** The extra-filter field this filter uses in the query. */
    public static final String FIELD = "synced";

    /** The single value that selects the free-marked tracks. */
    public static final String VALUE = "free";

    /**
     * Route whose query string is the FIELD=VALUE pair above.
     */
    public static final String URL = "/tracks?synced=free";

    private FreeSyncedFilter() {}

    /**
     * Whether {@code synced=free} is active in the query: a non-excluded
     * {@link QueryFacets.ExtraFilter} on the {@code synced} field with the
     * {@code free} value (case-insensitive).
     */
    public static boolean isActive(QueryFacets facets) {
        for (QueryFacets.ExtraFilter extra : facets.extraFilters()) {
            if (FIELD.equals(extra.field())
                    && !extra.excluded()
                    && VALUE.equals(extra.value().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** The query without the {@code synced} extra filter. */
    public static QueryFacets withoutFilter(QueryFacets facets) {
        return facets.withoutExtraField(FIELD);
    }

    /**
     * Keeps the tracks whose id is in {@code freeIds}. Inactive = identity (same list).
     * Active with an empty/null set = empty.
     *
     * @param tracks the selection to filter
     * @param facets the current query (decides whether the filter is active)
     * @param freeIds the track ids marked as free
     * @return the filtered list, original order preserved
     */
    public static List<Track> apply(List<Track> tracks, QueryFacets facets, Set<String> freeIds) {
        if (!isActive(facets)) {
            // Same instance returned, not a copy; callers must not expect an independent list.
            return tracks;
        }
        Set<String> ids = freeIds == null ? Set.of() : freeIds;
        // Linear scan using set lookups; the stream keeps the order of the input.
        return tracks.stream().filter(track -> ids.contains(track.id())).collect(Collectors.toList());
    }

    /**
     * Number of ids in {@code freeIds} that match no track of {@code libraryTracks}.
     * An empty/null set yields {@code 0}.
     *
     * @param freeIds the track ids marked as free
     * @param libraryTracks the library tracks to check against
     * @return the number of ids found on no library track
     */
    public static int missingCount(Set<String> freeIds, Collection<Track> libraryTracks) {
        if (freeIds == null || freeIds.isEmpty()) {
            return 0;
        }
        // Ids are collected into a set so each free id costs a single lookup.
        Set<String> present = libraryTracks.stream().map(Track::id).collect(Collectors.toSet());
        return (int) freeIds.stream().filter(id -> !present.contains(id)).count();
    }
}
