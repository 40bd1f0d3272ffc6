package fr.zalritia.diggo.lib.stats;

import java.util.List;

/** Tracks imported in a calendar year, with a 12-month breakdown. */
public record ImportYearBucket(String label, int year, int count, List<ImportMonthCount> months) {

    public static String labelFor(int year) {
        return String.valueOf(year);
    }

    /** Max count among months (for relative bar heights). */
    public int maxMonthCount() {
        // The result is at least 1, so bar height ratios never divide by zero, even when every
        // month is empty.
        int max = 0;
        for (var month : months) {
            max = Math.max(max, month.count());
        }
        return Math.max(1, max);
    }
}
