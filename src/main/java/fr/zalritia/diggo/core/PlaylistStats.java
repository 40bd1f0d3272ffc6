package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.stats.CamelotWheel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

/**
 * Aggregated metrics for one playlist.
 *
 * @param trackCount      number of tracks in the playlist
 * @param totalDuration   sum of track durations
 * @param averageBpm      mean BPM across tracks with a known BPM, or null
 * @param topGenres       top genres by share
 * @param keyDistribution track count per Camelot code
 * @param yearDistribution track count per release year (ascending)
 */
public record PlaylistStats(
        int trackCount,
        Duration totalDuration,
        Double averageBpm,
        List<GenreShare> topGenres,
        List<KeyShare> keyDistribution,
        List<YearShare> yearDistribution) {

    /** Number of tracks for a Camelot code, or 0 if none. */
    public int keyCount(String camelotCode) {
        // A null distribution or a blank code counts as zero; the first matching entry wins.
        if (camelotCode == null || camelotCode.isBlank() || keyDistribution == null) {
            return 0;
        }
        for (KeyShare share : keyDistribution) {
            if (camelotCode.equals(share.camelotCode())) {
                return share.count();
            }
        }
        return 0;
    }

    /** Camelot code → track count for every wheel key (including zero counts). */
    public Map<String, Integer> camelotCounts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Every wheel key is present in wheel order, so codes outside CamelotWheel.KEYS are left
        // out.
        for (String key : CamelotWheel.KEYS) {
            counts.put(key, keyCount(key));
        }
        return counts;
    }

    /** Peak per-key count. */
    public int maxKeyCount() {
        if (keyDistribution == null || keyDistribution.isEmpty()) {
            return 0;
        }
        int max = 0;
        for (KeyShare share : keyDistribution) {
            if (share.count() > max) {
                max = share.count();
            }
        }
        return max;
    }

    /**
     * Normalized heat for a key: {@code 0} when the key has no tracks, otherwise
     * mapped into {@code [0.5, 1]} relative to the peak key count.
     */
    public double keyHeat(String camelotCode) {
        int count = keyCount(camelotCode);
        if (count <= 0) {
            return 0.0;
        }
        int max = maxKeyCount();
        if (max <= 0) {
            return 0.0;
        }
        // Any key with tracks gets at least 0.5 so it stays visible; for example 3 tracks against
        // a peak of 6 gives 0.5 + 0.5 × 0.5 = 0.75.
        return 0.5 + 0.5 * ((double) count / max);
    }

    public OptionalInt minYear() {
        if (yearDistribution == null || yearDistribution.isEmpty()) {
            return OptionalInt.empty();
        }
        // Relies on yearDistribution being sorted by ascending year.
        return OptionalInt.of(yearDistribution.getFirst().year());
    }

    public OptionalInt maxYear() {
        if (yearDistribution == null || yearDistribution.isEmpty()) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(yearDistribution.getLast().year());
    }

    public int maxYearCount() {
        if (yearDistribution == null || yearDistribution.isEmpty()) {
            return 0;
        }
        int max = 0;
        for (YearShare share : yearDistribution) {
            if (share.count() > max) {
                max = share.count();
            }
        }
        return max;
    }

    /** Bar height as a percentage (0–100) of the peak year count; {@code 0} when no data. */
    public double yearBarPercent(int year) {
        int max = maxYearCount();
        if (max <= 0) {
            return 0.0;
        }
        for (YearShare share : yearDistribution) {
            if (share.year() == year) {
                // Rounded to one decimal; for example 2 against a peak of 3 gives round(666.67) /
                // 10 = 66.7.
                return Math.round(1000.0 * share.count() / max) / 10.0;
            }
        }
        return 0.0;
    }

    private static final int YEAR_DECADE_THRESHOLD = 5;

    /** Year/decade histogram for display (decades when > 5 distinct recorded years). */
    public List<YearBar> yearBars() {
        if (yearDistribution == null || yearDistribution.isEmpty()) {
            return List.of();
        }
        // Up to five distinct years are shown one per bar; with more they are grouped into
        // decades.
        if (yearDistribution.size() <= YEAR_DECADE_THRESHOLD) {
            int max = maxYearCount();
            List<YearBar> bars = new ArrayList<>(yearDistribution.size());
            for (YearShare share : yearDistribution) {
                bars.add(new YearBar(Integer.toString(share.year()), share.count(), barPercent(share.count(), max)));
            }
            return List.copyOf(bars);
        }
        Map<Integer, Integer> byDecade = new LinkedHashMap<>();
        for (YearShare share : yearDistribution) {
            // Integer division floors toward zero; for example 1987 becomes 1980, labelled
            // "1980's".
            int decade = (share.year() / 10) * 10;
            // Decades keep first-seen order, so with an ascending input the bars are in ascending
            // order.
            byDecade.merge(decade, share.count(), Integer::sum);
        }
        int max = 0;
        for (int count : byDecade.values()) {
            if (count > max) {
                max = count;
            }
        }
        List<YearBar> bars = new ArrayList<>(byDecade.size());
        for (Map.Entry<Integer, Integer> e : byDecade.entrySet()) {
            bars.add(new YearBar(e.getKey() + "'s", e.getValue(), barPercent(e.getValue(), max)));
        }
        return List.copyOf(bars);
    }

    public double maxGenrePercent() {
        if (topGenres == null || topGenres.isEmpty()) {
            return 0.0;
        }
        double max = 0.0;
        for (GenreShare share : topGenres) {
            if (share.percent() > max) {
                max = share.percent();
            }
        }
        return max;
    }

    /** Bar height as a percentage (0–100) of the peak genre share; {@code 0} when no data. */
    public double genreBarPercent(double percent) {
        double max = maxGenrePercent();
        if (max <= 0.0) {
            return 0.0;
        }
        // A percent above the peak yields more than 100, so values outside topGenres are not
        // clamped.
        return Math.round(1000.0 * percent / max) / 10.0;
    }

    private static double barPercent(int count, int max) {
        if (max <= 0) {
            return 0.0;
        }
        return Math.round(1000.0 * count / max) / 10.0;
    }
}
