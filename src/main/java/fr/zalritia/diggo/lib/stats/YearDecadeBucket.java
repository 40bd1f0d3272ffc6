package fr.zalritia.diggo.lib.stats;

import java.util.List;

/**
 * Tracks grouped by release-year decade.
 */
public record YearDecadeBucket(String label, int decadeStart, int count, List<YearCount> years) {

    /** Decade header label, e.g. {@code 1970} for the 1970s. */
    public static String labelFor(int decadeStart) {
        return String.valueOf(decadeStart);
    }

    /** Largest year count inside this decade (at least 1). */
    public int maxYearCount() {
        int max = 0;
        for (YearCount y : years) {
            max = Math.max(max, y.count());
        }
        // An empty or all-zero decade still returns 1, so dividing by this value never divides by
        // zero.
        return Math.max(1, max);
    }
}
