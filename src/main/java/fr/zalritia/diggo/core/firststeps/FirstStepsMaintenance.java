package fr.zalritia.diggo.core.firststeps;

import fr.zalritia.diggo.core.cleaning.CleaningActionKind;
import fr.zalritia.diggo.core.cleaning.CleaningDashboard;
import fr.zalritia.diggo.core.cleaning.CleaningIssue;

/**
 * Which cleanup page the "Find the moved file" lesson should open on, decided
 * from the cleaning dashboard counts.
 * <p>
 * The lesson opens the pass that actually has the work. Priority: missing files,
 * then duplicates; the outside-root count does not choose a page on its own.
 * When no count has work, the first still-pending one is chosen in the same
 * order. When everything reported is clean, the lesson completes by itself.
 *
 * @see FirstStepsTracker#setMaintenance
 */
public enum FirstStepsMaintenance {

    /** Reconnect a moved or reorganized file. */
    MISSING_FILES("missing-files", "/cleanup/missing-files"),
    /** Repair a path outside the approved roots. */
    OUTSIDE_ROOT("outside-root", "/cleanup/outside-root"),
    /** Clear duplicate tracks. */
    DUPLICATES("duplicates", "/duplicates/merge/start?source=cleanup"),
    /** Everything reported is clean. */
    NOTHING("nothing", "/cleanup");

    private final String id;
    private final String page;

    FirstStepsMaintenance(String id, String page) {
        this.id = id;
        this.page = page;
    }

    /** The stable id. */
    public String id() {
        return id;
    }

    /** The cleanup route reached from the lesson screen. */
    public String page() {
        return page;
    }

    /**
     * One issue's count as the dashboard loads: a pending issue is still being
     * counted, so it cannot be ruled out yet.
     *
     * @param value the count once known, 0 while pending
     * @param pending whether the count is still being computed
     */
    public record Count(int value, boolean pending) {
        /** A count still arriving. */
        public static final Count PENDING = new Count(0, true);

        /** A known count (negative values clamp to 0). */
        public static Count known(int value) {
            // Clamping keeps hasWork meaningful: a negative count is treated as no work.
            return new Count(Math.max(0, value), false);
        }

        boolean hasWork() {
            return !pending && value > 0;
        }
    }

    /**
     * The page to open: missing files first, then duplicates. When neither has
     * known work, the first pending count in that order is chosen. Everything
     * reported clean lands on {@link #NOTHING}.
     *
     * @param missing the missing-files count (null when the dashboard has no such
     *                entry)
     * @param outsideRoot the outside-root count (not used for the choice)
     * @param duplicates the duplicate count (null when absent)
     */
    public static FirstStepsMaintenance choose(Count missing, Count outsideRoot, Count duplicates) {
        // OUTSIDE_ROOT is deliberately absent from both arrays, so choose never returns it; both
        // loops follow this same priority order.
        Count[] counts = {missing, duplicates};
        FirstStepsMaintenance[] kinds = {MISSING_FILES, DUPLICATES};
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] != null && counts[i].hasWork()) {
                return kinds[i];
            }
        }
        // Reached only when no count has known work; a pending count outranks NOTHING so a lesson
        // is not completed before the counts are in.
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] != null && counts[i].pending()) {
                return kinds[i];
            }
        }
        return NOTHING;
    }

    /**
     * The kind from a cleaning dashboard's issue entries. A null dashboard
     * defaults to the missing-files page.
     */
    public static FirstStepsMaintenance from(CleaningDashboard dashboard) {
        // Without a dashboard, defaulting to missing files keeps the lesson open rather than
        // letting NOTHING complete it.
        if (dashboard == null) {
            return MISSING_FILES;
        }
        // Entries absent from the dashboard start as known zeros, so they can never win either
        // loop.
        Count missing = Count.known(0);
        Count outside = Count.known(0);
        Count duplicates = Count.known(0);
        for (CleaningDashboard.Section section : dashboard.sections()) {
            for (CleaningIssue issue : section.issues()) {
                // Several issues of the same kind overwrite each other; the last one read in the
                // dashboard's order wins.
                Count count = issue.countPending() ? Count.PENDING : Count.known(issue.count());
                if (issue.action() == CleaningActionKind.MISSING_FILES_PAGE) {
                    missing = count;
                } else if (issue.action() == CleaningActionKind.RENAME
                        && "/cleanup/outside-root".equals(issue.linkPath())) {
                    outside = count;
                } else if (issue.action() == CleaningActionKind.MERGE_DUPLICATES
                        || issue.action() == CleaningActionKind.SCAN_DUPLICATES) {
                    duplicates = count;
                }
            }
        }
        return choose(missing, outside, duplicates);
    }
}
