package fr.zalritia.diggo.lib.web;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * One line in a cleanup panel. {@link #pct()} is the share of {@code count} in {@code total},
 * or 0 when {@code total} is not positive, the count is pending or the row has no percent.
 */
public record CleaningItem(
        String label,
        int count,
        int total,
        String query,
        List<ToolAction> tools,
        boolean countPending,
        boolean noPercent,
        String scanPostUrl,
        String scanButtonLabel,
        String labelLinkUrl,
        String countLinkUrl
) {
    /** Numeric row: count links to {@code query} (see {@link #countHref()}). */
    public CleaningItem(String label, int count, int total, String query, List<ToolAction> tools) {
        // Builds a plain numeric row: it is scanned, shows a percent, has no scan button and its
        // links are derived from query.
        this(label, count, total, query, tools, false, false, null, null, null, null);
    }

    /** Numeric row with optional awaiting-scan flag. */
    public CleaningItem(String label, int count, int total, String query, List<ToolAction> tools, boolean countPending) {
        this(label, count, total, query, tools, countPending, false, null, null, null, null);
    }

    /** Awaiting first scan — no percent until scanned (link still from {@code query}). */
    public static CleaningItem pending(String label, int total, String query, List<ToolAction> tools) {
        return new CleaningItem(label, 0, total, query, tools, true, false, null, null, null, null);
    }

    /** Awaiting scan — with an inline scan POST (no percent). */
    public static CleaningItem pendingScan(String label, int total, String query, List<ToolAction> tools,
                                             String scanPostUrl, String scanButtonLabel) {
        return new CleaningItem(label, 0, total, query, tools, true, false, scanPostUrl, scanButtonLabel, null, null);
    }

    /** Awaiting scan — no query link; inline scan POST only (no percent). */
    public static CleaningItem pendingScanNoPercent(String label, int total, List<ToolAction> tools,
                                                      String scanPostUrl, String scanButtonLabel) {
        return new CleaningItem(label, 0, total, null, tools, true, true, scanPostUrl, scanButtonLabel, null, null);
    }

    /** Numeric row — no per-row percent. */
    public static CleaningItem noPercent(String label, int count, int total, String query, List<ToolAction> tools) {
        return new CleaningItem(label, count, total, query, tools, false, true, null, null, null, null);
    }

    /**
     * Soft-deleted catalog entity — count and name link to {@code debugUrl};
     * such rows have no {@code query} for {@code /tracks?q=} links.
     */
    public static CleaningItem softDeletedEntity(String label, int count, String debugUrl, List<ToolAction> tools) {
        // Total equals count, and noPercent is set, so pct stays 0 regardless.
        return new CleaningItem(label, count, count, null, tools, false, true, null, null, debugUrl, debugUrl);
    }

    /**
     * Precedence is count link, then label link, then a tracks search for query. Rows without a
     * query get no link; a pending row with a query still links to its search. The query is
     * form-encoded with UTF-8.
     */
    public String rowLinkUrl() {
        if (countLinkUrl != null && !countLinkUrl.isBlank()) {
            return countLinkUrl;
        }
        if (labelLinkUrl != null && !labelLinkUrl.isBlank()) {
            return labelLinkUrl;
        }
        if (query == null || query.isEmpty()) {
            return null;
        }
        return "/tracks?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
                + "&from=cleanup";
    }

    /** True when the cleaning count is zero on a scanned row. */
    public boolean showsCleanCheck() {
        return !countPending && count == 0;
    }

    /** Link for the numeric count (see {@link #rowLinkUrl()}), or null on a clean scanned row. */
    public String countHref() {
        // A scanned row with nothing to clean shows a check instead of a link, even when an
        // explicit link URL is set.
        if (!countPending && count == 0) {
            return null;
        }
        return rowLinkUrl();
    }

    /**
     * Both the URL and the label must be non-blank, and the row must still be pending.
     */
    public boolean hasScanButton() {
        return countPending && scanPostUrl != null && !scanPostUrl.isBlank()
                && scanButtonLabel != null && !scanButtonLabel.isBlank();
    }

    public int pct() {
        if (countPending || noPercent) return 0;
        // Rounded half-up on a 0 to 100 scale. Example: count 1 of total 3 gives 33, and 2 of 3
        // gives 67. A count above total can exceed 100.
        return total > 0 ? (int) Math.round(100.0 * count / total) : 0;
    }
}
