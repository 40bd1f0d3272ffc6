package fr.zalritia.diggo.core.timesaved;

import java.util.List;

/**
 * What the counter says for the week: the detail by gesture kind and the total.
 *
 * @param totalSeconds the sum of the week, in seconds
 * @param lines        one line per gesture kind met during the week, report display order
 */
public record TimeSavedWeek(long totalSeconds, List<Line> lines) {

    public TimeSavedWeek {
        // A null list becomes empty, and the copy keeps later changes to the caller's list out of
        // the week.
        lines = lines == null ? List.of() : List.copyOf(lines);
    }

    /**
     * One gesture kind in the report.
     *
     * @param action  the gesture kind
     * @param count   how many times it occurred during the week
     * @param seconds what they valued, according to the references
     */
    public record Line(TimeSavedAction action, int count, long seconds) {
    }

    /**
     * How many average titles are equivalent to {@link #totalSeconds}, at least 1 — or 0 when
     * the gain is below {@link TimeSavedReferences#EQUIVALENT_FROM_SECONDS}.
     */
    public long equivalentTitles() {
        if (totalSeconds < TimeSavedReferences.EQUIVALENT_FROM_SECONDS) {
            return 0;
        }
        // Rounded to the nearest title with a floor of 1: 180 s gives 0.67, shown as 1; 405 s
        // gives 1.5, rounded to 2.
        return Math.max(1, Math.round((double) totalSeconds
                / TimeSavedReferences.AVERAGE_TITLE_SECONDS));
    }
}
