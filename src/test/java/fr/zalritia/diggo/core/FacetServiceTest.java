/*
 * Tests the library's faceting, filtered search, query-facet parsing and typed-ahead suggestions
 * against a few hand-built tracks. Each index test fills a fresh TrackSearchIndex with rebuild and
 * closes it through try-with-resources when the test ends. FacetService and SearchService are both
 * built on that index, so they see the same tracks. Facet counts are compared as maps, so the
 * order of the buckets does not matter.
 */
package fr.zalritia.diggo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Genre;
import fr.zalritia.diggo.lib.model.MusicalKey;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.search.FacetBucket;
import fr.zalritia.diggo.lib.search.FacetResult;
import fr.zalritia.diggo.lib.search.TrackSearchIndex;
import fr.zalritia.diggo.lib.stats.LibraryStats;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class FacetServiceTest {

    /**
     * Builds a track with the fields these tests use and fixed values for the rest. The ids are
     * derived from the given values, for example artist "a1" for track "1" and genre "gHouse" for
     * House. A null genre gives a track with no genre, but the key is always set here, so the
     * keyless track in the second test is built by hand.
     */
    private static Track track(String id, String title, String artist, String genre, String key, double bpm,
                               int rating, int year) {
        return new Track(id, null, title, null, null, new Artist("a" + id, artist),
                genre == null ? null : new Genre("g" + genre, genre), new MusicalKey("k" + key, key),
                bpm, rating, Duration.ofMinutes(6), 320, 44100, null, null, null, year, null);
    }

    /**
     * Turns one dimension's buckets into a value-to-count map. Collectors.toMap throws
     * IllegalStateException if two buckets share a value.
     */
    private static Map<String, Integer> counts(FacetResult result, String dim) {
        return result.buckets(dim).stream().collect(Collectors.toMap(FacetBucket::value, FacetBucket::count));
    }

    @Test
    void aGenreFilterNarrowsTheOtherPanelsButTheGenrePanelKeepsItsOtherChoices() throws Exception {
        List<Track> tracks = List.of(
                track("1", "One More Time", "Daft Punk", "House", "8A", 123, 5, 2000),
                track("2", "Around the World", "Daft Punk", "House", "3A", 121, 4, 1997),
                track("3", "Windowlicker", "Aphex Twin", "IDM", "8A", 128, 3, 1999),
                track("4", "Untagged", "Someone", null, "1B", 0, 0, 0));
        try (TrackSearchIndex index = new TrackSearchIndex()) {
            index.rebuild(tracks);
            FacetService facets = new FacetService(index);

            // An empty query applies no filter. Track 4 has no genre, so it appears in no genre
            // bucket and missingCount reports it as 1.
            FacetResult all = facets.facets("", Set.of("genre", "key", "rating"));
            assertEquals(Map.of("House", 2, "IDM", 1), counts(all, "genre"));
            assertEquals(1, facets.missingCount("", "genre", null, Set.of()));
            // Tracks 1 and 3 share key 8A.
            assertEquals(2, counts(all, "key").get("8A"));

            FacetResult house = facets.facets("genre:House", Set.of("genre", "key", "bpm", "year"));
            // drill sideways: the genre panel still counts every genre, the others only House tracks
            assertEquals(Map.of("House", 2, "IDM", 1), counts(house, "genre"));
            // Track 3 also has key 8A but is IDM, so the House filter leaves 8A at 1.
            assertEquals(Map.of("8A", 1, "3A", 1), counts(house, "key"));
            // Both House tempos, 123 and 121, fall into the 120-130 bucket. The 128 of the IDM
            // track is filtered out.
            assertEquals(2, counts(house, "bpm").get("120-130"));
            // Only track 4 has a bpm of 0, and it is the one counted as missing.
            assertEquals(1, facets.missingCount("", "bpm", null, Set.of()));

            // free text plus a facet through the search service, the last word as a prefix
            List<Track> hits = new SearchService(index).filter(tracks, "daft arou genre:House");
            // Track 1 is also by Daft Punk but has no word starting with "arou", so only track 2
            // passes.
            assertEquals(List.of("2"), hits.stream().map(Track::id).toList());
        }
    }

    @Test
    void theNonCamelotKeyCountLeavesTracksWithoutAKeyOut() throws Exception {
        List<Track> tracks = List.of(
                track("1", "One More Time", "Daft Punk", "House", "8A", 123, 5, 2000),
                track("2", "Da Funk", "Daft Punk", "House", "Am", 111, 4, 1995),
                new Track("3", null, "Untagged", null, null, new Artist("a3", "Someone"), null, null,
                        0, 0, Duration.ofMinutes(6), 320, 44100, null, null, null, 0, null));
        try (TrackSearchIndex index = new TrackSearchIndex()) {
            index.rebuild(tracks);
            // Track 3 was built with a null key. The count is 1 because of "Am" alone, not "Am"
            // plus the keyless track.
            LibraryStats stats = new FacetService(index).libraryStats(0, 0, OptionalInt.empty());
            // "Am" is the only non-Camelot key; the keyless track counts under missing keys
            assertEquals(1, stats.tracksNonCamelotKey());
        }
    }

    @Test
    void aRatingRangeUpToTheIntMaximumStopsAtFiveStars() {
        // The timeout fails the test, instead of hanging it, if parsing walks the whole range up
        // to Integer.MAX_VALUE. The ratings stop at 5.
        QueryFacets parsed = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> QueryFacets.parse("rating:[4 TO 2147483647]"));
        assertEquals(List.of(4, 5), parsed.ratings());
    }

    @Test
    void aYearRangeUpToTheIntMaximumFindsTheTracksFromItsFirstYearOn() throws Exception {
        List<Track> tracks = List.of(
                track("1", "One More Time", "Daft Punk", "House", "8A", 123, 5, 2000),
                track("2", "Da Funk", "Daft Punk", "House", "3A", 111, 4, 1995),
                track("3", "Dancing Queen", "ABBA", "Disco", "9B", 100, 2, 1976));
        try (TrackSearchIndex index = new TrackSearchIndex()) {
            index.rebuild(tracks);
            // 2000 and 1995 fall in the range and 1976 does not. The hits come back in the order
            // of the input list.
            List<Track> hits = assertTimeoutPreemptively(Duration.ofSeconds(5),
                    () -> new SearchService(index).filter(tracks, "year:[1990 TO 2147483647]"));
            assertEquals(List.of("1", "2"), hits.stream().map(Track::id).toList());
        }
    }

    @Test
    void suggestionsCompleteTheTypedPrefixWithinTheScope() throws Exception {
        List<Track> tracks = List.of(
                track("1", "One More Time", "Daft Punk", "House", "8A", 123, 5, 2000),
                track("2", "Da Funk", "Daft Punk", "House", "3A", 111, 4, 1995),
                track("3", "Dancing <Queen>", "ABBA", "Disco", "9B", 100, 2, 1976));
        try (TrackSearchIndex index = new TrackSearchIndex()) {
            index.rebuild(tracks);
            // The first suggestion for "daf" is the artist name. Its matched word is wrapped in
            // mark tags.
            var first = index.suggest("daf").getFirst();
            assertEquals("Daft Punk", first.text());
            assertEquals("artist", first.field());
            assertEquals("<mark>Daft</mark> Punk", first.highlight());

            // Scoping to track 3 alone leaves only its title. The highlight escapes the title's
            // angle brackets but keeps its own mark tags.
            var scoped = index.suggest("dan", List.of(tracks.get(2)));
            assertEquals(List.of("Dancing <Queen>"), scoped.stream().map(s -> s.text()).toList());
            assertEquals("<mark>Dancing</mark> &lt;Queen&gt;", scoped.getFirst().highlight());
            // No word of track 1 starts with "dan", so that scope gives no suggestions.
            assertEquals(List.of(), index.suggest("dan", List.of(tracks.get(0))));
        }
    }
}
