package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.FreeSyncedFilter;
import fr.zalritia.diggo.core.QueryFacets;
import fr.zalritia.diggo.core.ScoreWarnToken;
import fr.zalritia.diggo.core.SortKey;
import fr.zalritia.diggo.core.SortParser;
import fr.zalritia.diggo.lib.logging.PhaseTimer;
import fr.zalritia.diggo.lib.model.Track;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Resolves previous / next track for modal keyboard navigation (same filters as the home workbench).
 */
final class TrackNavResolver {
    
    /** Library access for navigation. */
    interface Source {
        List<Track> allTracks();
        List<Track> playlistTracks(String playlistId);
        /**
         * The tracks of the given session, or empty when the session is unknown.
         * Defaults to empty.
         */
        default java.util.Optional<List<Track>> sessionTracks(String sessionId) { return java.util.Optional.empty(); }
        List<Track> filter(List<Track> tracks, QueryFacets facets);
        List<Track> sort(List<Track> tracks, List<SortKey> keys);
        Set<String> freeSyncedTrackIds();
        Map<String, TrackScoreHints> scoreHints(List<Track> tracks);
    }

    private final Source source;

    TrackNavResolver(Source source) {
        this.source = source;
    }

    /** Cleaning hints for the given tracks. */
    Map<String, TrackScoreHints> scoreHints(List<Track> tracks) {
        return source.scoreHints(tracks);
    }

    /** True when current playlist / filter / sort URL state should drive modal navigation. */
    static boolean hasContext(String playlist, QueryFacets facets, String sort, String dir) {
        // Any non-blank playlist, facet query, sort or direction counts as context; facets must
        // not be null.
        return !isBlank(playlist)
                || !facets.toUrlQueryString().isBlank()
                || !isBlank(sort)
                || !isBlank(dir);
    }

    /** Same as {@link #hasContext} plus a session scope. */
    static boolean hasContext(String playlist, QueryFacets facets, String sort, String dir, String session) {
        return hasContext(playlist, facets, sort, dir) || !isBlank(session);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    Optional<TrackNav> resolve(String currentId, String playlist, QueryFacets facets, String sort, String dir) {
        return resolve(currentId, playlist, facets, sort, dir, null);
    }

    Optional<TrackNav> resolve(
            String currentId, String playlist, QueryFacets facets, String sort, String dir, PhaseTimer timing) {
        return resolve(currentId, playlist, facets, sort, dir, null, timing);
    }

    /** Resolves over the session's rows when a session is given, else over the playlist / library. */
    Optional<TrackNav> resolve(
            String currentId, String playlist, QueryFacets facets, String sort, String dir,
            String session, PhaseTimer timing) {
        // Parsed up front so both the session path and the playlist path share the same sort keys.
        List<SortKey> sortKeys = SortParser.parse(sort, dir);
        List<Track> base;
        if (!isBlank(session)) {
            // An unknown session has no rows to navigate: decline rather than falling back to the library.
            java.util.Optional<List<Track>> sessionTracks = source.sessionTracks(session);
            if (sessionTracks.isEmpty()) {
                return Optional.empty();
            }
            base = sessionTracks.get();
        } else {
            base = timing != null ? timing.supply("nav.resolveBase", () -> resolveBase(playlist)) : resolveBase(playlist);
        }
        // Effectively-final copy, required because the timing lambda below captures it.
        final List<Track> base2 = base;
        // Score predicates are removed from the facet filter and applied separately on the hints below.
        QueryFacets scoped = fr.zalritia.diggo.core.ScoreWarnToken.withoutScore(facets);
        List<Track> filtered = timing != null
                ? timing.supply("nav.filter(" + base2.size() + ")", () -> source.filter(base2, scoped))
                : source.filter(base2, scoped);
        // Free-synced filtering uses the original facets, not the scope without score predicates.
        List<Track> synced = fr.zalritia.diggo.core.FreeSyncedFilter.apply(filtered, facets, source.freeSyncedTrackIds());
        // Score-warn modes come from the full facets, applied on hints computed for the
        // already-filtered rows.
        List<Track> matched = ScoreWarnFilter.apply(
                synced, fr.zalritia.diggo.core.ScoreWarnToken.modesOf(facets), source::scoreHints);
        List<Track> sorted = timing != null
                ? timing.supply("nav.sort(" + matched.size() + ")", () -> source.sort(matched, sortKeys))
                : source.sort(matched, sortKeys);

        // Linear scan by id; the first match wins if the list holds the same id twice.
        int idx = -1;
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).id().equals(currentId)) {
                idx = i;
                break;
            }
        }
        // The current track is not in the filtered, sorted rows, so there is no navigation to
        // offer.
        if (idx == -1) {
            return Optional.empty();
        }

        // Null neighbours mark the ends: the first row has no prev, the last no next.
        Track prev = idx > 0 ? sorted.get(idx - 1) : null;
        Track next = idx < sorted.size() - 1 ? sorted.get(idx + 1) : null;
        // Position is 1-based, e.g. index 0 of 5 rows gives position 1, total 5.
        return Optional.of(new TrackNav(prev, next, idx + 1, sorted.size()));
    }

    private List<Track> resolveBase(String playlistId) {
        // A null, blank or "__all__" playlist id means the whole library.
        if (playlistId == null || playlistId.isBlank() || "__all__".equals(playlistId)) {
            return source.allTracks();
        }
        return source.playlistTracks(playlistId);
    }

    /**
     * Navigates a fixed list in its given order without filtering or sorting; a null id never
     * matches.
     */
    static Optional<TrackNav> ofGroup(List<Track> tracks, String id) {
        for (int i = 0; i < tracks.size(); i++) {
            if (id != null && id.equals(tracks.get(i).id())) {
                return Optional.of(new TrackNav(
                        i > 0 ? tracks.get(i - 1) : null,
                        i < tracks.size() - 1 ? tracks.get(i + 1) : null,
                        i + 1,
                        tracks.size()));
            }
        }
        return Optional.empty();
    }
}
