package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.Track;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;

/**
 * Orchestrates the Tracks view: wires the playlist tree, filter, sort and pagination over a
 * library. Framework-free (easy to test).
 *
 * Takes the abstract {@link TrackLibrary}, so the same service works against any source.
 */
public class TracksBrowserService {

    private final TrackLibrary library;
    private final SearchService searchService;

    /** Tests / direct use: no index, in-memory matching. */
    public TracksBrowserService(TrackLibrary library) {
        this(library, null);
    }

    /** Managed path: the {@link SearchService} supplies the indexed filter. */
    public TracksBrowserService(TrackLibrary library, SearchService searchService) {
        this.library = library;
        this.searchService = searchService;
    }

    /** The playlist tree of the active source. */
    public PlaylistTree playlistTree() {
        return library.playlistTree();
    }

    /** The playlist tree including empty playlists. */
    public PlaylistTree playlistTreeIncludingEmpty() {
        return library.playlistsIncludingEmpty();
    }

    public List<Track> allTracks() {
        return library.tracks();
    }

    public List<Track> tracksOf(String playlistId) {
        return library.tracksOf(playlistId);
    }

    /** Filter by a free-text query, parsed into {@link QueryFacets}. */
    public List<Track> filter(List<Track> tracks, String query) {
        return filter(tracks, QueryFacets.parse(query));
    }

    /**
     * Filter by typed {@link QueryFacets}. With the {@link SearchService} the facets run
     * through the index; without it (direct/test use) it falls back to the in-memory
     * predicate over the equivalent query.
     */
    public List<Track> filter(List<Track> tracks, QueryFacets facets) {
        // The indexed and in-memory paths are meant to give the same result; a null facets object
        // becomes an empty query on the fallback path.
        return searchService != null
                ? searchService.filter(tracks, facets)
                : TrackFilter.filter(tracks, facets == null ? "" : facets.toQuery());
    }

    /** 0-based page slice; empty list when out of range or pageSize is invalid. */
    public List<Track> page(List<Track> tracks, int page, int pageSize) {
        // An empty input or a non-positive page size yields an empty page rather than an
        // exception, so callers need no guard before slicing.
        if (tracks.isEmpty() || pageSize <= 0) {
            return List.of();
        }
        // A negative page gives a negative fromIndex, which subList rejects; the product can also
        // overflow int for very large page numbers.
        int fromIndex = page * pageSize;
        if (fromIndex >= tracks.size()) {
            return List.of();
        }
        // The last page is clipped to the list end: 45 tracks at 20 per page give page 2 as
        // indices 40..45, five tracks.
        int toIndex = Math.min(fromIndex + pageSize, tracks.size());
        // subList returns a view backed by the input list, so later changes to that list show
        // through this page.
        return tracks.subList(fromIndex, toIndex);
    }

    /** Number of pages for {@code total} items (always at least 1). */
    public int pageCount(int total, int pageSize) {
        // Never returns 0, so a "page 1 of N" display always has at least one page even for an
        // empty result.
        if (total <= 0 || pageSize <= 0) {
            return 1;
        }
        // Rounds up so a partial last page counts: 45 items at 20 per page give 3 pages.
        return (int) Math.ceil((double) total / pageSize);
    }

    /**
     * Multi-column stable sort: apply keys in order, each later key acting as a tiebreaker
     * for the previous ones.
     */
    public List<Track> sort(List<Track> tracks, List<SortKey> keys) {
        // With no keys the input list itself is returned unsorted, not a copy.
        if (keys.isEmpty()) {
            return tracks;
        }
        Comparator<Track> comparator = null;
        for (SortKey key : keys) {
            Comparator<Track> c = fieldComparator(key.field(), key.dir());
            // thenComparing only consults a later key when all earlier keys tie, which gives the
            // column priority order.
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        // Stream sorting of an ordered list is stable, so tracks equal on every key keep their
        // incoming order; toList gives an unmodifiable result.
        return tracks.stream().sorted(comparator).toList();
    }

    /*
     * Missing values (null artist/genre/key/length/date added, an unknown year or audio
     * band) sort to the END of the column, whatever the direction: only the value order is
     * reversed, the nulls stay last.
     */
    private static Comparator<Track> fieldComparator(SortField field, SortDir dir) {
        boolean desc = dir == SortDir.DESC;
        return switch (field) {
            // A null title is compared as an empty string, so it sorts first ascending and last
            // descending, unlike the nullable columns below.
            case TITLE -> Comparator.comparing(
                    t -> t.title() != null ? t.title() : "",
                    desc ? String.CASE_INSENSITIVE_ORDER.reversed() : String.CASE_INSENSITIVE_ORDER);
            // Nested part maybe null: pin it last by hand.
            case ARTIST -> Comparator.comparing(
                    t -> t.artist() != null ? t.artist().name() : null,
                    Comparator.nullsLast(desc
                            ? String.CASE_INSENSITIVE_ORDER.reversed()
                            : String.CASE_INSENSITIVE_ORDER));
            case GENRE -> Comparator.comparing(
                    t -> t.genre() != null ? t.genre().name() : null,
                    Comparator.nullsLast(desc
                            ? String.CASE_INSENSITIVE_ORDER.reversed()
                            : String.CASE_INSENSITIVE_ORDER));
            // bpm is a primitive (0 when unknown): no null handling needed.
            case BPM -> desc
                    ? Comparator.comparingDouble(Track::bpm).reversed()
                    : Comparator.comparingDouble(Track::bpm);
            // Rating is compared as a plain int, so unrated tracks are ordered like any other
            // value in both directions.
            case RATING -> desc
                    ? Comparator.comparingInt(Track::ratingStars).reversed()
                    : Comparator.comparingInt(Track::ratingStars);
            // nested Duration maybe null: reverse only the value; nulls stay LAST.
            case DURATION -> {
                Comparator<Duration> order = desc
                        ? Comparator.<Duration>reverseOrder()
                        : Comparator.<Duration>naturalOrder();
                yield Comparator.comparing(Track::length, Comparator.nullsLast(order));
            }
            case KEY -> Comparator.comparing(
                    t -> t.key() != null ? t.key().name() : null,
                    Comparator.nullsLast(desc
                            ? String.CASE_INSENSITIVE_ORDER.reversed()
                            : String.CASE_INSENSITIVE_ORDER));
            case DATE_ADDED -> {
                Comparator<LocalDate> order = desc
                        ? Comparator.<LocalDate>reverseOrder()
                        : Comparator.<LocalDate>naturalOrder();
                yield Comparator.comparing(Track::dateAdded, Comparator.nullsLast(order));
            }
            // year 0 means unknown: mapped to null so it sorts LAST.
            case YEAR -> {
                Comparator<Integer> order = desc ? Comparator.<Integer>reverseOrder() : Comparator.<Integer>naturalOrder();
                yield Comparator.comparing(t -> t.year() > 0 ? t.year() : null, Comparator.nullsLast(order));
            }
            // Quality by band ordinal: UNKNOWN -> null = LAST.
            case AUDIO_QUALITY -> {
                Comparator<Integer> order = desc ? Comparator.<Integer>reverseOrder() : Comparator.<Integer>naturalOrder();
                yield Comparator.comparing(t -> {
                    AudioQuality q = AudioQuality.of(t);
                    return q == AudioQuality.UNKNOWN ? null : q.ordinal();
                }, Comparator.nullsLast(order));
            }
        };
    }
}
