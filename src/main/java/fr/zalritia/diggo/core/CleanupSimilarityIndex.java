package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.metadata.GenreInfo;
import fr.zalritia.diggo.lib.metadata.GenreSimilarityDetector;
import fr.zalritia.diggo.lib.metadata.GenreStats;
import fr.zalritia.diggo.lib.metadata.GenreStatsComputer;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.search.FoldedStringIndex;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derived near-duplicate detection: artist clusters, duplicate version groups (via
 * {@link SimilarDuplicateGrouper}) and genre statistics, plus a dictionary over the folded genre
 * names.
 *
 * <p>{@link #snapshot()} serves the last computed result immediately (empty and not ready before
 * the first build), and {@link #rebuild} recomputes it and swaps it atomically.</p>
 */
public final class CleanupSimilarityIndex implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(CleanupSimilarityIndex.class);

    /** Immutable point-in-time result of similarity detection. */
    public record Snapshot(
            List<ArtistCluster> artistClusters,
            List<List<Track>> duplicateGroups,
            GenreStats genreStats,
            int genreDictionarySize,
            int trackCount,
            boolean ready) {

        /**
         * Every list is empty and ready is false, so callers can tell "not yet built" from a build
         * over an empty library.
         */
        static Snapshot empty() {
            return new Snapshot(List.of(), List.of(), new GenreStats(List.of(), 0, List.of(), 0), 0, 0, false);
        }
    }

    /**
     * Guards the dictionary swap and close; readers of snapshot need no lock because the field is
     * volatile and each Snapshot is immutable.
     */
    private final Object lock = new Object();
    private FoldedStringIndex genreDictionary;
    private volatile Snapshot snapshot = Snapshot.empty();

    /** The latest computed snapshot; an empty, not-ready snapshot before the first {@link #rebuild}. */
    public Snapshot snapshot() {
        return snapshot;
    }

    /**
     * Derives the artists and per-artist track counts from the tracks' embedded artists, then
     * rebuilds. Genre stats still honor the dismissal registry.
     */
    public void rebuild(List<Track> tracks, List<GenreInfo> genres) {
        // LinkedHashMap keeps first-seen order, so the artist list and counts follow the track
        // order; the first Artist object seen for an id wins.
        Map<String, Artist> artists = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (tracks != null) {
            for (Track track : tracks) {
                // Tracks with no artist or no artist id are left out of both the artists and the
                // counts.
                if (track.artist() == null || track.artist().id() == null) {
                    continue;
                }
                artists.putIfAbsent(track.artist().id(), track.artist());
                // Counts every track per artist id, e.g. three tracks by one artist give that id a
                // count of 3.
                counts.merge(track.artist().id(), 1, Integer::sum);
            }
        }
        rebuild(tracks, List.copyOf(artists.values()), counts, genres);
    }

    /**
     * Recomputes all similarity derivations for the given tracks, artists with their track counts
     * and genres, and atomically replaces the snapshot.
     */
    public void rebuild(List<Track> tracks,
                        List<Artist> artists,
                        Map<String, Integer> artistTrackCounts,
                        List<GenreInfo> genres) {
        long t0 = System.currentTimeMillis();
        // A null track or genre list is treated as empty, so a rebuild with nulls still produces a
        // ready snapshot with zero counts.
        List<Track> safeTracks = tracks == null ? List.of() : tracks;
        List<GenreInfo> safeGenres = genres == null ? List.of() : genres;

        // Genre dictionary over the folded genre names.
        GenreSimilarityDetector detector = new GenreSimilarityDetector();
        List<FoldedStringIndex.Entry> entries = new ArrayList<>(safeGenres.size());
        for (GenreInfo genre : safeGenres) {
            String folded = detector.preprocess(genre.name());
            // Names that fold to an empty string are left out, so the dictionary size can be
            // smaller than the genre count.
            if (!folded.isEmpty()) {
                entries.add(new FoldedStringIndex.Entry(genre.id(), folded));
            }
        }
        FoldedStringIndex nextDictionary;
        try {
            nextDictionary = new FoldedStringIndex(entries);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to build genre name dictionary", e);
        }

        // Everything is computed before the lock is taken, so snapshot() readers never wait on the
        // slow grouping work.
        Snapshot next = new Snapshot(
                SimilarArtistGrouper.findGroups(artists, artistTrackCounts),
                SimilarDuplicateGrouper.findGroups(safeTracks),
                new GenreStatsComputer().compute(safeGenres, GenreDismissalStore.get()),
                nextDictionary.size(),
                safeTracks.size(),
                true);

        // The dictionary and snapshot are swapped together and the old dictionary is closed only
        // after the swap; close() takes the same lock, so neither can close a dictionary the other
        // is installing.
        synchronized (lock) {
            FoldedStringIndex previous = genreDictionary;
            genreDictionary = nextDictionary;
            snapshot = next;
            closeQuietly(previous);
        }
        log.debug("Rebuilt cleanup similarity: {} artist clusters, {} duplicate groups, {} genres ({} dict docs) in {}",
                next.artistClusters().size(), next.duplicateGroups().size(),
                next.genreStats().totalGenres(), next.genreDictionarySize(),
                DurationFormat.formatElapsed(System.currentTimeMillis() - t0));
    }

    @Override
    public void close() {
        synchronized (lock) {
            closeQuietly(genreDictionary);
            genreDictionary = null;
            // After close, snapshot() reports empty and not ready again; a later rebuild installs
            // a new dictionary.
            snapshot = Snapshot.empty();
        }
    }

    /**
     * Close failures are only logged, so a failing old dictionary cannot abort a rebuild that has
     * already swapped.
     */
    private static void closeQuietly(FoldedStringIndex index) {
        if (index == null) {
            return;
        }
        try {
            index.close();
        } catch (RuntimeException e) {
            log.debug("Unable to close genre dictionary: {}", e.getMessage());
        }
    }
}
