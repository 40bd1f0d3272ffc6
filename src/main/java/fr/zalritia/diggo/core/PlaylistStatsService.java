/*
 * Computes summary statistics for a list of tracks in one pass: the total playable duration, the
 * mean BPM over tracks with a positive BPM, and counts per genre name, key name and year. Those
 * counts are then turned into sorted share lists. Genre counts become percentages of the whole
 * track count, rounded to one decimal, and only the highest ones are kept. The key and year lists
 * keep every value seen. Empty input returns a zero result straight away.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.Genre;
import fr.zalritia.diggo.lib.model.MusicalKey;
import fr.zalritia.diggo.lib.model.Track;

import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Pure playlist analytics (no I/O).
 */
public final class PlaylistStatsService {

    private static final int TOP_GENRES_LIMIT = 5;

    private PlaylistStatsService() {
    }

    public static PlaylistStats of(List<Track> tracks) {
        if (tracks.isEmpty()) {
            // Empty input gives count 0, zero duration, a null average and empty lists, so
            // roundPercent below is never called with a zero total.
            return new PlaylistStats(0, Duration.ZERO, null, List.of(), List.of(), List.of());
        }

        int count = tracks.size();
        Duration totalDuration = Duration.ZERO;
        double bpmSum = 0;
        int bpmCount = 0;

        Map<String, Integer> genreCounts = new HashMap<>();
        Map<String, Integer> keyCounts = new HashMap<>();
        Map<Integer, Integer> yearCounts = new HashMap<>();

        for (Track track : tracks) {
            Duration len = track.length();
            // Null or negative lengths are skipped rather than added to the total.
            if (len != null && !len.isNegative()) {
                totalDuration = totalDuration.plus(len);
            }
            // A BPM of zero or less counts as unknown and is left out of both the sum and the
            // divisor, so it does not pull the average down.
            if (track.bpm() > 0) {
                bpmSum += track.bpm();
                bpmCount++;
            }

            // Blank or missing genre names are not counted; merge adds one per track that carries
            // the name.
            genreName(track.genre()).ifPresent(name ->
                    genreCounts.merge(name, 1, Integer::sum));
            keyCode(track.key()).ifPresent(code ->
                    keyCounts.merge(code, 1, Integer::sum));
            if (track.year() > 0) {
                yearCounts.merge(track.year(), 1, Integer::sum);
            }
        }

        // Null, not 0, when no track had a positive BPM; for example BPMs 120, 0 and 128 give (120
        // + 128) / 2 = 124.0.
        Double averageBpm = bpmCount == 0 ? null : bpmSum / bpmCount;

        // Percent is relative to all tracks, including those without a genre, so shares can sum
        // below 100; ordering is by percent descending, ties broken by name ascending.
        List<GenreShare> topGenres = genreCounts.entrySet().stream()
                .map(e -> new GenreShare(e.getKey(), roundPercent(e.getValue(), count)))
                .sorted(Comparator.comparing(GenreShare::percent).reversed()
                        .thenComparing(GenreShare::name))
                .limit(TOP_GENRES_LIMIT)
                .toList();

        // Keys are ordered by count descending, ties broken by key name ascending; no limit is
        // applied.
        List<KeyShare> keyDistribution = keyCounts.entrySet().stream()
                .map(e -> new KeyShare(e.getKey(), e.getValue()))
                .sorted(Comparator.comparing(KeyShare::count).reversed()
                        .thenComparing(KeyShare::camelotCode))
                .toList();

        List<YearShare> yearDistribution = yearCounts.entrySet().stream()
                .map(e -> new YearShare(e.getKey(), e.getValue()))
                .sorted(Comparator.comparingInt(YearShare::year))
                .toList();

        return new PlaylistStats(count, totalDuration, averageBpm, topGenres, keyDistribution, yearDistribution);
    }

    /**
     * Rounds to one decimal: part 1 of total 3 gives 1000 / 3 = 333.33, rounded to 333, then
     * divided to 33.3.
     */
    private static double roundPercent(int part, int total) {
        return Math.round(1000.0 * part / total) / 10.0;
    }

    /**
     * Null genre, null name and blank name all map to empty, so such tracks add no genre entry.
     */
    private static Optional<String> genreName(Genre genre) {
        if (genre == null || genre.name() == null || genre.name().isBlank()) {
            return Optional.empty();
        }
        return Optional.of(genre.name());
    }

    private static Optional<String> keyCode(MusicalKey key) {
        if (key == null || key.name() == null || key.name().isBlank()) {
            return Optional.empty();
        }
        return Optional.of(key.name());
    }
}
