package fr.zalritia.diggo.core.cleaning;

/**
 * One row in a Cleanup card. {@link #query} drives the click-through to the library; {@link
 * #linkPath} is an optional page link; {@link #action} is the row's action.
 * <p>
 * {@link #countPending} marks rows whose count isn't known yet.
 */
public record CleaningIssue(
        String label,
        int count,
        int total,
        String query,
        boolean countPending,
        boolean noPercent,
        boolean countLinked,
        String linkPath,
        CleaningActionKind action,
        String actionArg,
        String scanPostPath,
        String scanButtonLabel) {

    /** Row with a count and percent, no page link. */
    public static CleaningIssue metadata(String label, int count, int total, String query, CleaningActionKind action) {
        // total is the percent denominator; query may be null when there is no library
        // click-through.
        return new CleaningIssue(label, count, total, query, false, false, false, null,
                action, null, null, null);
    }

    /** Row with a count and percent, linked to a page. */
    public static CleaningIssue metadataLinked(String label, int count, int total, String query, String linkPath, CleaningActionKind action) {
        return new CleaningIssue(label, count, total, query, false, false, true, linkPath,
                action, null, null, null);
    }

    /** Row whose count is unknown until a scan runs; offers the scan. */
    public static CleaningIssue pendingScan(String label, int total, String query,
                                            CleaningActionKind action, String scanPostPath, String scanButtonLabel) {
        // count is fixed at 0 and countPending is true, so readers must not treat the 0 as a real
        // count.
        return new CleaningIssue(label, 0, total, query, true, false, false, null,
                action, null, scanPostPath, scanButtonLabel);
    }

    /** Pending-scan row without a percent or query. */
    public static CleaningIssue pendingScanNoPercent(String label, int total,
                                                     CleaningActionKind action, String scanPostPath, String scanButtonLabel) {
        return new CleaningIssue(label, 0, total, null, true, true, false, null,
                action, null, scanPostPath, scanButtonLabel);
    }

    /** Row with no known count yet that still links to a page. */
    public static CleaningIssue navigateNoCount(String label, int total, String linkPath,
                                                CleaningActionKind action) {
        // countPending with a link: the row navigates even though its count is unknown.
        return new CleaningIssue(label, 0, total, null, true, true,
                true, linkPath, action, null, null, null);
    }

    /**
     * total equals count, so no meaningful ratio is carried; the noPercent flag tells the view to
     * hide it.
     */
    public static CleaningIssue noPercent(String label, int count, CleaningActionKind action) {
        return new CleaningIssue(label, count, count, null, false, true, false, null,
                action, null, null, null);
    }

    /** Count only (no %), linked to a page. */
    public static CleaningIssue noPercentLinked(String label, int count, String linkPath, CleaningActionKind action) {
        return new CleaningIssue(label, count, count, null, false, true, true, linkPath,
                action, null, null, null);
    }

    /**
     * actionArg tells the rows apart when several share the same action, like the per-table
     * soft-delete rows.
     */
    public static CleaningIssue softDeletedEntity(String label, int count, String linkPath,
                                                  CleaningActionKind action, String actionArg) {
        return new CleaningIssue(label, count, count, null, false, true, true, linkPath,
                action, actionArg, null, null);
    }
}
